package Telbetix.smeui.uicommand.uimessage;

public class UIMessageShower {
}
