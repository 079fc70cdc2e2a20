package Telbetix.smeui.uimainmodule.events;

/** Who runs the GUI events the engine asks for. */
public interface GuiEventListener {

	/**
	 * LoocupSession has a method of this form that only logs, having no window.
	 */
	void guiActionRequested(GenericGuiEvent aEvent);
}
