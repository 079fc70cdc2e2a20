package Telbetix.smeui.uiresource.utility;

public class UIResourceUtility {
}
