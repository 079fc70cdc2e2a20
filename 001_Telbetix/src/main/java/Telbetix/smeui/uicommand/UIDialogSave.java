package Telbetix.smeui.uicommand;

public class UIDialogSave {
}
