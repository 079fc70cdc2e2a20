package Telbetix.smeui.uimainmodule;

public class MainApplication {
}
