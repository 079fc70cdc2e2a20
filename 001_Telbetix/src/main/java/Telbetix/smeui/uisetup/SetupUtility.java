package Telbetix.smeui.uisetup;

public class SetupUtility {
}
