package Telbetix.smeui.uicommand.uimessage;

public class UIMessageInfo {
}
