package Telbetix.smeui.uicommand.uimessage;

import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/** Normalises the messages of an answer. */
public class UIMessageUtilities {

	/** Gives each message of the answer a Tipo from its Gravity when it has none. */
	public static String updateMessageElement(String aXml) {
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(aXml);
		// An answer that cannot be parsed is returned unchanged.
		if (vDoc == null) {
			return aXml;
		}
		for (Object vObj : vDoc.selectNodes("//Messaggi/Messaggio[not(@Tipo)]")) {
			Element vMsg = (Element) vObj;
			vMsg.addAttribute("Tipo", UIMessageInfo.fromElement(vMsg, null).getType().name());
		}
		// The document is written out again even when no message changed, so the text may differ
		// from aXml in form.
		return vDoc.asXML();
	}
}
