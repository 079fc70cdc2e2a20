/*
 * Rebuilds a form document as root/SecList/Sec/Dom and keeps the root's name. Each child of the
 * root becomes a Sec and each of its children a Dom, both coded by their Code attribute or else by
 * their element name. A document that already holds SecList comes back unchanged, and null gives
 * null.
 */
package Telbetix.djava.utility;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Turns the structure of a setup form as the host sends it (sections with their fields as child
 * elements) into the G30 form: root/SecList/Sec[@Code]/Dom[@Code].
 */
public class GenericXmlToG30Xml {

	private final Document iXml;
	private final boolean iKeepAnswers;

	public GenericXmlToG30Xml(Document aXml, boolean aKeepAnswers) {
		iXml = aXml;
		iKeepAnswers = aKeepAnswers;
	}

	public Document getG30Xml() {
		if (iXml == null) {
			return null;
		}
		if (iXml.getRootElement().element("SecList") != null) {
			return iXml;
		}
		Document vG30 = DocumentHelper.createDocument();
		Element vSecList = vG30.addElement(iXml.getRootElement().getName()).addElement("SecList");
		for (Object vSecObj : iXml.getRootElement().elements()) {
			Element vSec = (Element) vSecObj;
			Element vNewSec = vSecList.addElement("Sec").addAttribute("Code", vSec.attributeValue("Code", vSec.getName()));
			for (Object vDomObj : vSec.elements()) {
				Element vDom = (Element) vDomObj;
				Element vNewDom = vNewSec.addElement("Dom").addAttribute("Code", vDom.attributeValue("Code", vDom.getName()));
				// A Ris is added only when iKeepAnswers is set and Value exists, and its Code
				// carries that value.
				if (iKeepAnswers && vDom.attributeValue("Value") != null) {
					vNewDom.addElement("Ris").addAttribute("Code", vDom.attributeValue("Value"));
				}
			}
		}
		return vG30;
	}
}
