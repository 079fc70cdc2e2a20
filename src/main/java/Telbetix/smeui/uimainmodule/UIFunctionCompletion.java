package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;

/**
 * Completes a FUN before it runs: its open fields ("?") must be filled by the user. Without a
 * window to ask in, a FUN with open fields is not run (null); any other goes on as it is.
 */
public class UIFunctionCompletion {

	/**
	 * Null when the program has no window; complete then refuses any FUN with open fields instead
	 * of asking.
	 */
	private final MainGuiFrame iFrame;

	public UIFunctionCompletion(MainGuiFrame aFrame, GuiEventListener aListener) {
		iFrame = aFrame;
	}

	public UIFunInputStructure complete(UIFunInputStructure aFun) {
		if (aFun.hasOpenFields() && iFrame == null) {
			LogManager.logSYSOUT("FUN con campi aperti non eseguita senza finestra: " + aFun);
			return null;
		}
		return aFun;
	}
}
