package Telbetix.smeui.uiutilities;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML helpers, and the answer document of a FUN: a root (Base) with Service[@Funzione,@Titolo],
 * Setup, Contenuto, Messaggi/Messaggio[@Gravity,@Titolo,@Testo,@Tipo] and Esito[@Stato].
 */
public class UIXmlUtilities {

	/** The document of an XML text; null when it is empty or not XML. */
	public static Document buildDocumentFromXmlString(String aXml) {
		// Empty text returns null without logging. Only a parse failure is logged.
		if (StringUtility.isEmptyString(aXml)) {
			return null;
		}
		try {
			// The text is trimmed because whitespace before an XML declaration would make the
			// parse fail.
			return DocumentHelper.parseText(aXml.trim());
		} catch (DocumentException ex) {
			LogManager.error("XML non valido", ex);
			return null;
		}
	}

	/** As buildDocumentFromXmlString, but the parse error reaches the caller. */
	public static Document parseText(String aXml) throws DocumentException {
		// The text is neither trimmed nor checked for emptiness, so such input throws
		// DocumentException.
		return DocumentHelper.parseText(aXml);
	}

	public static Document buildDocumentFromXmlFile(String aPath) {
		File vFile = FileUtility.getFile(aPath);
		// A missing file is logged and gives null, the same result as invalid XML.
		if (!FileUtility.fileExists(vFile)) {
			LogManager.error("File XML inesistente: " + aPath);
			return null;
		}
		try {
			return new SAXReader().read(vFile);
		} catch (DocumentException ex) {
			LogManager.error("XML non valido: " + aPath, ex);
			return null;
		}
	}

	public static Element buildElementFromString(String aXml) {
		Document vDoc = buildDocumentFromXmlString(aXml);
		return vDoc == null ? null : vDoc.getRootElement();
	}

	public static String writeToStringFromDocument(Document aDoc) throws IOException {
		if (aDoc == null) {
			return null;
		}
		StringWriter vOut = new StringWriter();
		// The compact format writes no indentation or line breaks.
		XMLWriter vWriter = new XMLWriter(vOut, OutputFormat.createCompactFormat());
		vWriter.write(aDoc);
		// Closing flushes the writer into vOut, so it must come before toString.
		vWriter.close();
		return vOut.toString();
	}

	public static void buildXmlFileFromDocument(Document aDoc, File aFile) {
		if (aDoc == null || aFile == null) {
			return;
		}
		// Missing parent directories are created so the FileOutputStream can open the file.
		if (aFile.getParentFile() != null) {
			aFile.getParentFile().mkdirs();
		}
		// An existing file is truncated. Write errors are logged, not thrown, so the caller cannot
		// tell that the write failed.
		try (OutputStream vOut = new FileOutputStream(aFile)) {
			XMLWriter vWriter = new XMLWriter(vOut, OutputFormat.createPrettyPrint());
			vWriter.write(aDoc);
			vWriter.flush();
		} catch (IOException ex) {
			LogManager.error(ex);
		}
	}

	/** Writes aDoc to aPath; unless aOverwrite an existing file is kept. */
	public static void buildXmlFileFromDocument(Document aDoc, String aPath, boolean aOverwrite) {
		File vFile = new File(aPath);
		// Unless aOverwrite is set, an existing file is left untouched and nothing is written.
		if (aOverwrite || !vFile.exists()) {
			buildXmlFileFromDocument(aDoc, vFile);
		}
	}

	/** "Yes", "Y", "Si", "S", "1" and "true" are positive, in any case. */
	public static boolean isPositiveAttribute(String aValue) {
		if (aValue == null) {
			return false;
		}
		// The value is trimmed and upper-cased, so " si " is positive. Any other value, empty
		// included, is negative.
		String vValue = aValue.trim().toUpperCase();
		return vValue.equals("YES") || vValue.equals("Y") || vValue.equals("SI") || vValue.equals("S") || vValue.equals("1")
				|| vValue.equals("TRUE");
	}

	/** The text (CDATA included) of aEl, or "" when aEl is null. */
	public static String getCDataFromElement(Element aEl) {
		// getText joins plain text and CDATA sections of the element, without child elements.
		return aEl == null ? "" : aEl.getText();
	}

	/** The answer document of aFun with the root aRoot. */
	public static Document buildLoocupDocument(String aRoot, UIFunInputStructure aFun) {
		Document vDoc = DocumentHelper.createDocument();
		Element vRoot = vDoc.addElement(aRoot);
		// Titolo starts empty. Funzione is the text of aFun, or "" when aFun is null.
		vRoot.addElement("Service").addAttribute("Funzione", aFun == null ? "" : aFun.toString()).addAttribute("Titolo", "");
		return vDoc;
	}

	public static Document buildLoocupDocument(UIFunInputStructure aFun) {
		return buildLoocupDocument("Base", aFun);
	}

	/** An answer with a title and no content, successful. */
	public static Document buildNullResponseAsDocument(String aTitle, String aText, UIFunInputStructure aFun) {
		Document vDoc = buildLoocupDocument(aFun);
		// The Titolo attribute already exists, so this sets its value instead of adding a second
		// attribute.
		vDoc.getRootElement().element("Service").addAttribute("Titolo", aTitle);
		vDoc.getRootElement().addElement("Contenuto").setText(aText == null ? "" : aText);
		setEsito(vDoc, true);
		return vDoc;
	}

	public static String buildNullResponse(String aTitle, String aText, UIFunInputStructure aFun) {
		return buildNullResponseAsDocument(aTitle, aText, aFun).asXML();
	}

	/** Sets the outcome of an answer: Esito[@Stato] OK or ERRORE. */
	public static void setEsito(Document aDoc, boolean aOk) {
		// An existing Esito is reused, so repeated calls change the state instead of adding more
		// Esito elements.
		Element vEsito = aDoc.getRootElement().element("Esito");
		if (vEsito == null) {
			vEsito = aDoc.getRootElement().addElement("Esito");
		}
		vEsito.addAttribute("Stato", aOk ? "OK" : "ERRORE");
	}

	public static void addMessage(int aGravity, String aText, Document aDoc) {
		// Messages added this way have an empty title and type INFORMATION.
		addMessage(aDoc, "", aText, aGravity, UIMessageObject.TYPE.INFORMATION);
	}

	/** Adds a message to the answer: Messaggi/Messaggio[@Gravity,@Titolo,@Testo,@Tipo]. */
	public static void addMessage(Document aDoc, String aTitle, String aText, int aGravity, UIMessageObject.TYPE aType) {
		if (aDoc == null) {
			return;
		}
		// A single Messaggi container is created on first use. Each call appends one Messaggio, in
		// call order.
		Element vMessages = aDoc.getRootElement().element("Messaggi");
		if (vMessages == null) {
			vMessages = aDoc.getRootElement().addElement("Messaggi");
		}
		// aType must not be null, because its name() is written into Tipo.
		vMessages.addElement("Messaggio").addAttribute("Gravity", String.valueOf(aGravity)).addAttribute("Titolo", aTitle)
				.addAttribute("Testo", aText).addAttribute("Tipo", aType.name());
	}
}
