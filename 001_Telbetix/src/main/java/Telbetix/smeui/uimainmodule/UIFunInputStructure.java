package Telbetix.smeui.uimainmodule;

public class UIFunInputStructure {
}
