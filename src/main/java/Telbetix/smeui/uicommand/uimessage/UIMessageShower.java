package Telbetix.smeui.uicommand.uimessage;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import org.dom4j.Element;

/** Shows the messages of an answer one by one and records that each was shown (Result). */
public class UIMessageShower {

	private final MainGuiFrame iFrame;

	public UIMessageShower(MainGuiFrame aFrame) {
		iFrame = aFrame;
	}

	/** Shows aMessage; gives back the message as answered (its XML with Result="OK"). */
	public String displaySingleMessage(Element aMessage, GenericGuiEvent aEvent) {
		UIMessageInfo.fromElement(aMessage, aEvent).showMessage(iFrame, true);
		// The attribute is set on the caller's element after the dialog closes. A message that was
		// only logged, without a screen, is still marked OK.
		aMessage.addAttribute("Result", "OK");
		return aMessage.asXML();
	}
}
