package Telbetix.smeui.uimainmodule.variables;

public class UIVariable {
}
