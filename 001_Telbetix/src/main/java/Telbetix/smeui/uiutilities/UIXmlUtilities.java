package Telbetix.smeui.uiutilities;

public class UIXmlUtilities {
}
