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
		int vGravity = 0;
		try {
			vGravity = Integer.parseInt(aMessage.attributeValue("Gravity", "0"));
		} catch (NumberFormatException ex) {
			vGravity = 0;
		}
		new UIMessageInfo(vGravity, aEvent, aMessage.attributeValue("Testo", ""), null).showMessage(iFrame, true);
		aMessage.addAttribute("Result", "OK");
		return aMessage.asXML();
	}
}
