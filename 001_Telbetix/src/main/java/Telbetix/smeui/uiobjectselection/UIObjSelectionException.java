package Telbetix.smeui.uiobjectselection;

public class UIObjSelectionException extends Exception {
}
