/*
 * Joins PDF files by copying every page of each input, in the given order, into one output. The
 * output page size comes from page 1 of the first input, and nothing is created when aInputs is
 * empty.
 */
package Telbetix.smedg;

import Telbetix.smec_s.utility.LogManager;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.FileOutputStream;

/** PDF file helpers. */
public class Utility {

	/** Writes the pages of the PDF files aInputs, in order, into aOutput. */
	public static void concatenate(String[] aInputs, String aOutput) {
		Document vDocument = null;
		try {
			PdfCopy vCopy = null;
			for (String vInput : aInputs) {
				PdfReader vReader = new PdfReader(vInput);
				if (vCopy == null) {
					vDocument = new Document(vReader.getPageSizeWithRotation(1));
					vCopy = new PdfCopy(vDocument, new FileOutputStream(aOutput));
					vDocument.open();
				}
				for (int i = 1; i <= vReader.getNumberOfPages(); i++) {
					vCopy.addPage(vCopy.getImportedPage(vReader, i));
				}
			}
		} catch (Exception ex) {
			LogManager.error("Concatenazione PDF fallita: " + aOutput, ex);
		} finally {
			// Closing in finally also finishes the output when a later input fails.
			if (vDocument != null && vDocument.isOpen()) {
				vDocument.close();
			}
		}
	}
}
