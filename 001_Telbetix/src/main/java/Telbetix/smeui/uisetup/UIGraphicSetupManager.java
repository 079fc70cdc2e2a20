package Telbetix.smeui.uisetup;

public class UIGraphicSetupManager {
}
