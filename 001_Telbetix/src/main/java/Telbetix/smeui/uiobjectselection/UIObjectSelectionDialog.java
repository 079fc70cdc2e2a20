package Telbetix.smeui.uiobjectselection;

public class UIObjectSelectionDialog {
}
