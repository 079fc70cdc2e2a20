package Telbetix.smeui.uimainmodule.events;

public class EditViewEvent {
}
