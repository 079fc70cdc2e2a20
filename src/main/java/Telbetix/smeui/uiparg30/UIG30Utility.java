package Telbetix.smeui.uiparg30;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Setup forms (G30) and their answers. A form is root/SecList/Sec[@Code] with Dom[@Code] fields; an
 * answer gives each Dom a Ris[@Code] value, or is a flat SecList/Setup element with an attribute per value.
 */
public class UIG30Utility {

	private static final Map<String, Document> FORMS = new ConcurrentHashMap<String, Document>();

	private static String key(String aTipo, String aParametro, String aCodice) {
		// Forms are kept under type;parameter;code, e.g. "T;P;C".
		return aTipo + ";" + aParametro + ";" + aCodice;
	}

	/** Empty when there is no document, no SecList, or a SecList with nothing in it. */
	public static boolean isEmptyCfg(Document aDoc) {
		if (aDoc == null) {
			return true;
		}
		Element vSecList = aDoc.getRootElement().element("SecList");
		// A SecList with text but no child elements also counts as empty.
		return vSecList == null || vSecList.elements().isEmpty();
	}

	/** Keeps the structure of a form; unless aOverwrite one already kept stays. */
	public static void addForm(Oggetto aForm, Document aXmlForm, boolean aOverwrite) {
		if (aForm == null || aXmlForm == null) {
			return;
		}
		String vKey = key(aForm.getTipo(), aForm.getParametro(), aForm.getCodice());
		if (aOverwrite || !FORMS.containsKey(vKey)) {
			// Kept as a clone, so later edits to the caller's document do not reach the stored
			// form.
			FORMS.put(vKey, (Document) aXmlForm.clone());
		}
	}

	public static void clearXmlForm(String aTipo, String aParametro, String aCodice) {
		FORMS.remove(key(aTipo, aParametro, aCodice));
	}

	/** The kept form with only the sections named in aSections (all when none); null when not kept. */
	public static Document getXmlFormFilteredBySectionArray(String aTipo, String aParametro, String aCodice, String[] aSections,
			String aSectionVar, String aParameterSP, String aAllFreeFields) {
		Document vForm = FORMS.get(key(aTipo, aParametro, aCodice));
		if (vForm == null) {
			return null;
		}
		// Works on a clone, so removing sections never changes the stored form.
		Document vCopy = (Document) vForm.clone();
		Element vSecList = vCopy.getRootElement().element("SecList");
		if (vSecList != null && aSections != null && aSections.length > 0) {
			List<String> vWanted = Arrays.asList(aSections);
			// With a filter given, sections without a Code attribute are removed too.
			for (Object vSec : vSecList.elements("Sec")) {
				if (!vWanted.contains(((Element) vSec).attributeValue("Code"))) {
					vSecList.remove((Element) vSec);
				}
			}
		}
		return vCopy;
	}

	public static boolean existSection(String aFormCode, String aSectionCode) {
		for (Map.Entry<String, Document> vEntry : FORMS.entrySet()) {
			// Matches a form by its code part alone, whatever its type and parameter.
			if (vEntry.getKey().endsWith(";" + aFormCode) && vEntry.getValue().selectSingleNode("//Sec[@Code='" + aSectionCode + "']") != null) {
				return true;
			}
		}
		return false;
	}

	/** Removes the answers (Ris) from a form, of the section aSection or of all. */
	public static void removeUserResponse(Document aXmlForm, String aSection) {
		// With a section given, only the answers under that Sec go; other sections keep theirs.
		String vPath = aSection == null ? "//Ris" : "//Sec[@Code='" + aSection + "']//Ris";
		for (Object vRis : aXmlForm.selectNodes(vPath)) {
			((Element) vRis).detach();
		}
	}

	/** The answer to a free-text setup: Base/Risposte/DATI with the text. */
	public static String buildResponseCDATA(String aText) {
		Document vDoc = DocumentHelper.createDocument();
		vDoc.addElement("Base").addElement("Risposte").addElement("DATI").addCDATA(aText == null ? "" : aText);
		return vDoc.asXML();
	}

	/** The answer of a setup written as SEC.VAR(VALUE) …: Base/SecList/Sec/Dom/Ris. */
	public static String buildResponseSEC_VAR_VAL(String aText, String aFormat) {
		if (aText == null) {
			return null;
		}
		Document vDoc = DocumentHelper.createDocument();
		Element vSecList = vDoc.addElement("Base").addElement("SecList");
		// SEC is the text before the first dot, VAR the rest up to "(", VALUE all up to ")", so a
		// value cannot hold ")". Text fitting no triple is skipped.
		java.util.regex.Matcher vMatcher = java.util.regex.Pattern.compile("([^\\s.()]+)\\.([^\\s()]+)\\(([^)]*)\\)").matcher(aText);
		while (vMatcher.find()) {
			// Triples of one section share a Sec: "S1.A(1) S1.B(2) S2.A(3)" gives S1 with A and B,
			// and S2 with A.
			Element vSec = (Element) vSecList.selectSingleNode("Sec[@Code='" + vMatcher.group(1) + "']");
			if (vSec == null) {
				vSec = vSecList.addElement("Sec").addAttribute("Code", vMatcher.group(1));
			}
			vSec.addElement("Dom").addAttribute("Code", vMatcher.group(2)).addElement("Ris").addAttribute("Code", vMatcher.group(3));
		}
		return vDoc.asXML();
	}

	/** The flat form of a nested answer: SecList/Setup with an attribute per Dom and its Ris. */
	public static String convertMultiLevelCfg2FlatCfg(String aXml) {
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(aXml);
		if (vDoc == null) {
			// Text that does not parse as XML comes back unchanged.
			return aXml;
		}
		Document vFlat = DocumentHelper.createDocument();
		Element vSetup = vFlat.addElement(vDoc.getRootElement().getName()).addElement("SecList").addElement("Setup");
		for (Object vDom : vDoc.selectNodes("//Dom")) {
			Element vRis = ((Element) vDom).element("Ris");
			if (vRis != null) {
				// A Code repeated in two sections keeps the last value; a Dom without Ris is left
				// out.
				vSetup.addAttribute(((Element) vDom).attributeValue("Code"), vRis.attributeValue("Code"));
			}
		}
		return vFlat.asXML();
	}

	/** The setup as text: aMode 0 as Name(value) pairs, otherwise as the XML of its SecList. */
	public static String setupDoc2String(Document aSetupDoc, int aMode) {
		Element vSecList = aSetupDoc.getRootElement().element("SecList");
		if (vSecList == null) {
			return null;
		}
		if (aMode != 0) {
			return vSecList.asXML();
		}
		StringBuilder vOut = new StringBuilder();
		// Reads both forms: the attributes of a flat Setup and the Dom/Ris of a nested Sec. Setup
		// A="1" B="2" gives "A(1) B(2)".
		for (Object vEl : vSecList.elements()) {
			for (Iterator vIter = ((Element) vEl).attributeIterator(); vIter.hasNext();) {
				Attribute vAttr = (Attribute) vIter.next();
				vOut.append(vAttr.getName()).append('(').append(vAttr.getValue()).append(") ");
			}
			for (Object vDom : ((Element) vEl).elements("Dom")) {
				Element vRis = ((Element) vDom).element("Ris");
				vOut.append(((Element) vDom).attributeValue("Code")).append('(').append(vRis == null ? "" : vRis.attributeValue("Code")).append(") ");
			}
		}
		return vOut.toString().trim();
	}

	/** Shows a message; without a screen it is logged. */
	public static void showMessage(Component aParent, String aMessage, String aTitle, int aType) {
		// Without a screen JOptionPane throws HeadlessException, so the text goes to the log.
		if (GraphicsEnvironment.isHeadless()) {
			LogManager.logSYSOUT(aTitle + ": " + aMessage);
		} else {
			JOptionPane.showMessageDialog(aParent, aMessage, aTitle, aType);
		}
	}
}
