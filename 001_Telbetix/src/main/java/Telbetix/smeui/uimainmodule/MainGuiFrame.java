package Telbetix.smeui.uimainmodule;

public class MainGuiFrame {
}
