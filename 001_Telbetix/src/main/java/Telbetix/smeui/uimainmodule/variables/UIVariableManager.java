package Telbetix.smeui.uimainmodule.variables;

public class UIVariableManager {
}
