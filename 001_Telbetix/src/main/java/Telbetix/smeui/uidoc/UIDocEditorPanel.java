package Telbetix.smeui.uidoc;

public class UIDocEditorPanel {
}
