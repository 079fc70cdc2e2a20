package Telbetix.smeui.uimainmodule;

public class UIFunctionCompletion {
}
