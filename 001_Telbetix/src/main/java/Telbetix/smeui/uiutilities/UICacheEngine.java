package Telbetix.smeui.uiutilities;

public class UICacheEngine {
}
