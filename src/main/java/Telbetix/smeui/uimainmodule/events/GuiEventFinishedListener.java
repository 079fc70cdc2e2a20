package Telbetix.smeui.uimainmodule.events;

/** Told when a GUI event has finished, with the XML it answered. */
public interface GuiEventFinishedListener {

	/**
	 * Registered per event with addGuiEventFinishedListener; one event may tell several listeners.
	 */
	void onFinishedGuiEvent(GenericGuiEvent aEvent, String aXmlResponse);
}
