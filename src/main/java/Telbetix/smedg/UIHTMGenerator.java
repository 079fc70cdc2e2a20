/*
 * Turns a G53 script into an HTML file. BDY lines become paragraphs at once, while ROW texts are
 * laid into a buffer of text rows. appendPage flushes that buffer as a preformatted block whenever
 * the row number goes back, and once more at the end. iGeneratedFile is set only when the file was
 * written, and any failure is logged.
 */
package Telbetix.smedg;

import Telbetix.smec_s.utility.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a G53 script to HTML: each page of the ROW grid becomes a preformatted block (pages
 * parted by a rule), BDY lines become paragraphs of their style's class.
 */
public class UIHTMGenerator extends UIPDFGenerator {

	public UIHTMGenerator(String aOrientamento, String aFormato) {
		super(aOrientamento, aFormato, false);
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void pdfIt(File aSource, File aOut) {
		try {
			List<G53Line> vLines = readScript(aSource);
			StringBuilder vHtml = new StringBuilder("<html><body>\n");
			List<StringBuilder> vRows = new ArrayList<StringBuilder>();
			int vLastRow = 0;
			for (G53Line vLine : vLines) {
				if ("BDY".equals(vLine.iOperation)) {
					vHtml.append("<p class=\"").append(escape(vLine.iParameters)).append("\">").append(escape(vLine.iText)).append("</p>\n");
				} else if ("ROW".equals(vLine.iOperation)) {
					int vRow = vLine.getRow(vLastRow);
					int vCol = vLine.getColumn();
					// A row above the last one closes the current block, like a new page.
					if (vRow < vLastRow) {
						appendPage(vHtml, vRows);
					}
					vLastRow = vRow;
					while (vRows.size() < vRow) {
						vRows.add(new StringBuilder());
					}
					// Rows count from 1, so a row coordinate of 0 throws here and is only logged.
					StringBuilder vRowText = vRows.get(vRow - 1);
					// Row 2, column 5 on an empty row gets four spaces before the text.
					while (vRowText.length() < vCol - 1) {
						vRowText.append(' ');
					}
					vRowText.append(vLine.iText);
				}
			}
			appendPage(vHtml, vRows);
			vHtml.append("</body></html>\n");
			try (Writer vWriter = new OutputStreamWriter(new FileOutputStream(aOut), StandardCharsets.UTF_8)) {
				vWriter.write(vHtml.toString());
			}
			iGeneratedFile = aOut;
		} catch (Exception ex) {
			LogManager.error("Generazione HTML fallita: " + aOut, ex);
		}
	}

	private static void appendPage(StringBuilder aHtml, List<StringBuilder> aRows) {
		if (!aRows.isEmpty()) {
			aHtml.append("<pre>");
			for (StringBuilder vRow : aRows) {
				// Escaped only now, so padding counts raw characters.
				aHtml.append(escape(vRow.toString())).append('\n');
			}
			aHtml.append("</pre><hr/>\n");
			aRows.clear();
		}
	}
}
