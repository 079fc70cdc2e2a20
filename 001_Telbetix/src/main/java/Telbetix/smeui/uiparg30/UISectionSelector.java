package Telbetix.smeui.uiparg30;

public class UISectionSelector {
}
