/*
 * Renders the back page as a one-page PDF of the given page size in a session temp file, with the
 * resolved text as a centred 12-point Helvetica paragraph. buildFile does the work and records the
 * file it made, which getOutputFile then returns; before a successful build getOutputFile returns
 * null.
 */
package Telbetix.smeui.uiform.page;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The back page of a cover: the text of the cover's Retro attribute (variables resolved), centred.
 * A cover without it has no back page (no file).
 */
public class UIDocBack {

	private final org.dom4j.Element iCoverSetupEl;
	private final Rectangle iSize;
	/**
	 * Set only after the document has closed without error; null until then.
	 */
	private File iOutputFile = null;

	public UIDocBack(org.dom4j.Element aCoverSetupEl, Rectangle aSize) {
		iCoverSetupEl = aCoverSetupEl;
		iSize = aSize;
	}

	public File buildFile() {
		// A missing setup element is handled like a missing attribute: no text, so no page and no
		// file.
		String vText = iCoverSetupEl == null ? null : UIVariableManager.resolveVariables(iCoverSetupEl.attributeValue("Retro"), true);
		if (StringUtility.isEmptyString(vText)) {
			return null;
		}
		// The file name carries the current time in milliseconds.
		File vFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "COV", "back_" + System.currentTimeMillis() + ".pdf");
		Document vDocument = new Document(iSize);
		try {
			// The writer must be attached before open so that the content added afterwards goes to
			// vFile.
			PdfWriter.getInstance(vDocument, new FileOutputStream(vFile));
			vDocument.open();
			Paragraph vParagraph = new Paragraph(vText, FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
			vParagraph.setAlignment(Element.ALIGN_CENTER);
			vDocument.add(vParagraph);
			vDocument.close();
			iOutputFile = vFile;
		} catch (Exception ex) {
			LogManager.error("Retro copertina non generato", ex);
			// A failure after open, such as in add, would otherwise leave the document and its
			// writer open.
			if (vDocument.isOpen()) {
				vDocument.close();
			}
		}
		return iOutputFile;
	}

	public File getOutputFile() {
		return iOutputFile;
	}
}
