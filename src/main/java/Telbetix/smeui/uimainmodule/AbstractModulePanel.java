package Telbetix.smeui.uimainmodule;

/** A module panel of the GUI and the frame it lives in. */
public abstract class AbstractModulePanel {

	/**
	 * The frame that holds this panel.
	 */
	public abstract MainGuiFrame getMainFrame();
}
