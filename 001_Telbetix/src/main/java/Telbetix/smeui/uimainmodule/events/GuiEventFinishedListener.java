package Telbetix.smeui.uimainmodule.events;

public interface GuiEventFinishedListener {
}
