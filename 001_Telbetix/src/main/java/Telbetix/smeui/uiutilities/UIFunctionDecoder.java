package Telbetix.smeui.uiutilities;

public class UIFunctionDecoder {
}
