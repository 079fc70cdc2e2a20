package Telbetix.smeui.uicommand;

public class UISaveInfo {
}
