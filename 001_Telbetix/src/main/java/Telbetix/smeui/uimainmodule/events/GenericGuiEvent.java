package Telbetix.smeui.uimainmodule.events;

public class GenericGuiEvent {
}
