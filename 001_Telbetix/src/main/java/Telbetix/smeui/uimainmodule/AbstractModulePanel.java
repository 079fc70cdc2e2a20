package Telbetix.smeui.uimainmodule;

public class AbstractModulePanel {
}
