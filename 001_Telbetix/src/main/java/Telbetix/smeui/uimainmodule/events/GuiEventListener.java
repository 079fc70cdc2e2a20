package Telbetix.smeui.uimainmodule.events;

public interface GuiEventListener {
}
