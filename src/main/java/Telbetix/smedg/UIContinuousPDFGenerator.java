package Telbetix.smedg;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prints a G53 script as flowing text. STY defines the style named in its parameters, its text
 * being font;size;flags (B bold, I italic, U underline); BDY adds its text as a paragraph in the
 * style named in its parameters; ROW adds a paragraph in the default style. The layout made (each
 * paragraph with its page) is kept as a grid for the caller.
 */
public class UIContinuousPDFGenerator extends UIPDFGenerator {

	/**
	 * This is per thread, so concurrent prints each keep their own layout. It stays until the same
	 * thread prints again.
	 */
	private static final ThreadLocal<UIGridXmlObject> LAYOUT = new ThreadLocal<UIGridXmlObject>();

	public UIContinuousPDFGenerator(String aOrientamento, String aFormato, boolean aIsInvFromAS) {
		super(aOrientamento, aFormato, aIsInvFromAS);
	}

	/** True when aFile can be written: its folder exists or is made, and the file is not read-only. */
	public static boolean checkDestinationAvailable(File aFile) {
		if (aFile == null) {
			return false;
		}
		File vDir = aFile.getAbsoluteFile().getParentFile();
		// mkdirs may create the folders even when the file then proves read-only.
		return (vDir.isDirectory() || vDir.mkdirs()) && (!aFile.exists() || aFile.canWrite());
	}

	/** The layout of the last print of this thread: Riga (script line), Pag, Stile, Testo. */
	public static UIGridXmlObject getXmlLayoutData() {
		return LAYOUT.get();
	}

	/** The font of a style definition font;size;flags. */
	static Font toFont(String aDefinition) {
		// The two ";" make every definition yield at least three parts, so "C" gives Courier, size
		// 10, no flags. The -1 keeps trailing empty parts.
		String[] vParts = (aDefinition + ";;").split(";", -1);
		float vSize = 10f;
		try {
			// A size that is not a number keeps 10 and is logged.
			vSize = Float.parseFloat(vParts[1].trim());
		} catch (NumberFormatException ex) {
			LogManager.logSYSOUT("G53: dimensione font non valida in " + aDefinition);
		}
		String vFlags = vParts[2].toUpperCase();
		// Flags are letters anywhere in the third part, so "bi" gives bold italic.
		int vStyle = (vFlags.contains("B") ? Font.BOLD : 0) | (vFlags.contains("I") ? Font.ITALIC : 0) | (vFlags.contains("U") ? Font.UNDERLINE : 0);
		return getFont(vParts[0], vSize, vStyle, null);
	}

	@Override
	protected void print(List<G53Line> aLines, PdfWriter aWriter) throws Exception {
		Map<String, Font> vStyles = new HashMap<String, Font>();
		Font vDefault = getFont("H", 10f, Font.NORMAL, null);
		UIGridXmlObject vLayout = new UIGridXmlObject(new UIGridColumn[] {new UIGridColumn("Riga", "Riga", "", "5", "R", "NR", "", "0"),
				new UIGridColumn("Pag", "Pagina", "", "5", "R", "NR", "", "0"), new UIGridColumn("Stile", "Stile", "", "10", "L", "", "", ""),
				new UIGridColumn("Testo", "Testo", "", "80", "L", "", "", "")});
		for (G53Line vLine : aLines) {
			if ("STY".equals(vLine.iOperation)) {
				// A later STY of the same name restyles only the lines after it.
				vStyles.put(vLine.iParameters, toFont(vLine.iText));
			} else if ("BDY".equals(vLine.iOperation) || "ROW".equals(vLine.iOperation)) {
				// ROW uses the empty style name, so a STY with empty parameters restyles ROW
				// lines.
				String vStyle = "BDY".equals(vLine.iOperation) ? vLine.iParameters : "";
				Font vFont = vStyles.getOrDefault(vStyle, vDefault);
				// The leading is 1.2 times the size: 12 for a 10-point font.
				iDocument.add(new Paragraph(vFont.size() * 1.2f, vLine.iText, vFont));
				// The page is read after the add, so it is the page current once the paragraph is
				// placed.
				vLayout.addRow(new UIGridRow(String.valueOf(vLine.iNumber), "", "",
						new String[] {String.valueOf(vLine.iNumber), String.valueOf(aWriter.getPageNumber()), vStyle, vLine.iText}));
			} else {
				LogManager.logSYSOUT("G53: operazione " + vLine.iOperation + " ignorata alla riga " + vLine.iNumber);
			}
		}
		// The layout is set only when the whole script printed. After an exception the thread
		// keeps its previous layout.
		LAYOUT.set(vLayout);
	}
}
