package Telbetix.smedg;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints a G53 script to PDF. A script line is a 24-character head, the operation (3 characters)
 * and its parameters filled with dots, then the coordinates, each ended by ";", "," or "^", then
 * the text. ROW prints the text at row;column of a fixed-pitch page grid (both from 1; without
 * coordinates on the next row); its parameters are the font size and B (bold) / I (italic). A row
 * above the last one printed, or past the page, starts a new page, as on a line printer.
 */
public class UIPDFGenerator extends PDFGenerator {

	/** Where the TrueType fonts are on Linux. */
	public static final String LINUX_FONTS_PATH = "/usr/share/fonts/truetype";
	/**
	 * The operation takes 3 characters and its parameters the other 21.
	 */
	public static final int HEAD_LENGTH = 24;
	protected static final float MARGIN = 36f;
	/**
	 * Digits followed by ";", "," or "^" at the start of what remains: "3;12,Hi" gives coordinates
	 * 3 and 12 and text Hi.
	 */
	private static final Pattern COORDINATE = Pattern.compile("^(\\d+)[;,^]");
	private static boolean LOOCUP_RUNNING = false;

	protected final Document iDocument;
	protected File iGeneratedFile;
	protected final boolean iIsInvFromAS;

	/** One line of a script. */
	public static class G53Line {
		public final int iNumber;
		public final String iOperation;
		public final String iParameters;
		public final List<Integer> iCoordinates = new ArrayList<Integer>();
		public final String iText;

		G53Line(int aNumber, String aLine) {
			iNumber = aNumber;
			// A line of 24 characters or fewer has no coordinates and no text.
			String vHead = aLine.length() > HEAD_LENGTH ? aLine.substring(0, HEAD_LENGTH) : aLine;
			String vRest = aLine.length() > HEAD_LENGTH ? aLine.substring(HEAD_LENGTH) : "";
			iOperation = vHead.length() >= 3 ? vHead.substring(0, 3).toUpperCase() : vHead.toUpperCase();
			// Trailing dots are filler, so "ROW12B......" gives parameters 12B.
			iParameters = vHead.length() > 3 ? vHead.substring(3).replaceAll("\\.+$", "").trim() : "";
			Matcher vMatcher = COORDINATE.matcher(vRest);
			// Each match is cut off before the next try, so only leading coordinates count and
			// digits later on stay text. A number too large for an int throws
			// NumberFormatException.
			while (vMatcher.find()) {
				iCoordinates.add(Integer.valueOf(vMatcher.group(1)));
				vRest = vRest.substring(vMatcher.end());
				vMatcher = COORDINATE.matcher(vRest);
			}
			iText = vRest;
		}

		/** The font size in the parameters, or aDefault. */
		public float getSize(float aDefault) {
			// All digits are joined wherever they are, so "1B2" gives 12.
			String vDigits = iParameters.replaceAll("\\D", "");
			return vDigits.isEmpty() ? aDefault : Float.parseFloat(vDigits);
		}

		public boolean has(char aFlag) {
			// Digits are dropped and the parameters upper-cased, so aFlag must be an upper-case
			// letter.
			return iParameters.toUpperCase().replaceAll("\\d", "").indexOf(aFlag) > -1;
		}

		/** The row of the grid: the first coordinate, or the row after aLastRow when there is none. */
		public int getRow(int aLastRow) {
			return iCoordinates.isEmpty() ? aLastRow + 1 : iCoordinates.get(0);
		}

		/** The column of the grid: the second coordinate, or 1. */
		public int getColumn() {
			return iCoordinates.size() > 1 ? iCoordinates.get(1) : 1;
		}
	}

	public UIPDFGenerator(String aOrientamento, String aFormato, boolean aIsInvFromAS) {
		iDocument = new Document(getPageSize(aFormato, aOrientamento), MARGIN, MARGIN, MARGIN, MARGIN);
		iIsInvFromAS = aIsInvFromAS;
	}

	/** The page of a format (A4, A3, LETTER…, A4 when unknown), turned when the orientation is O. */
	public static Rectangle getPageSize(String aFormato, String aOrientamento) {
		Rectangle vSize = PageSize.A4;
		try {
			// The format is a field name of PageSize. Any failed lookup, a null format included,
			// gives A4.
			vSize = (Rectangle) PageSize.class.getField(aFormato.trim().toUpperCase()).get(null);
		} catch (Exception ex) {
			LogManager.logSYSOUT("Formato " + aFormato + " sconosciuto, uso A4");
		}
		// Only O turns the page. Anything else, null included, keeps it upright.
		return "O".equalsIgnoreCase(aOrientamento == null ? "" : aOrientamento.trim()) ? vSize.rotate() : vSize;
	}

	public static void setLoocupRunning(boolean aRunning) {
		LOOCUP_RUNNING = aRunning;
	}

	public Document getDocument() {
		return iDocument;
	}

	public File getGeneratedFilePath() {
		return iGeneratedFile;
	}

	/** The lines of a script file. */
	public static List<G53Line> readScript(File aSource) throws IOException {
		List<G53Line> vLines = new ArrayList<G53Line>();
		// The platform's default charset is used, so the same script may read differently on
		// another system.
		try (BufferedReader vReader = new BufferedReader(new InputStreamReader(new FileInputStream(aSource), Charset.defaultCharset()))) {
			String vLine;
			int vNumber = 0;
			while ((vLine = vReader.readLine()) != null) {
				vNumber++;
				// Blank lines are skipped but still counted, so iNumber stays the line of the
				// file.
				if (!vLine.trim().isEmpty()) {
					vLines.add(new G53Line(vNumber, vLine));
				}
			}
		}
		return vLines;
	}

	/** The value of the option aName (e.g. --upw) in aOptions; null when missing, *NONE, "null" or empty. */
	protected static String getOption(String[] aOptions, String aName) {
		for (String vOption : aOptions) {
			if (vOption != null && vOption.startsWith(aName)) {
				String vValue = vOption.substring(aName.length());
				// The name matches as a prefix and the rest is the value. Only the first matching
				// option counts.
				return StringUtility.isEmptyString(vValue) || "*NONE".equalsIgnoreCase(vValue) || "null".equals(vValue) ? null : vValue;
			}
		}
		return null;
	}

	/**
	 * Prints the script aSource into aOut. Options: --upwPASSWORD protects the opening of the
	 * file, with --mpwPASSWORD as its master password; without a user password nothing is
	 * protected here (the G53 module protects the finished file, cover included).
	 */
	public void pdfIt(File aSource, File aOut, String... aOptions) {
		FileOutputStream vOut = null;
		try {
			vOut = new FileOutputStream(aOut);
			// Both the writer and the encryption must be set before the document is opened.
			PdfWriter vWriter = PdfWriter.getInstance(iDocument, vOut);
			String vUserPassword = getOption(aOptions, "--upw");
			if (vUserPassword != null) {
				String vMaster = getOption(aOptions, "--mpw");
				// Without a master password the user password serves as both. Readers are allowed
				// only to print.
				vWriter.setEncryption(vUserPassword.getBytes(), (vMaster == null ? vUserPassword : vMaster).getBytes(),
						PdfWriter.AllowPrinting, PdfWriter.STRENGTH128BITS);
			}
			iDocument.open();
			print(readScript(aSource), vWriter);
			if (vWriter.getPageNumber() == 1) {
				// an empty script still gives its (empty) page
				vWriter.setPageEmpty(false);
			}
			iDocument.close();
			iGeneratedFile = aOut;
		} catch (Exception ex) {
			LogManager.error("Generazione PDF fallita: " + aOut, ex);
			// On failure the document and stream are closed as far as they can be. iGeneratedFile
			// stays as it was, so no new file is reported.
			if (iDocument.isOpen()) {
				try {
					iDocument.close();
				} catch (RuntimeException exClose) {
					LogManager.error("Chiusura PDF fallita: " + aOut, exClose);
				}
			}
			if (vOut != null) {
				try {
					vOut.close();
				} catch (IOException exClose) {
					LogManager.error("Chiusura file fallita: " + aOut, exClose);
				}
			}
		}
	}

	/** Prints the ROW lines on the page grid. */
	protected void print(List<G53Line> aLines, PdfWriter aWriter) throws Exception {
		PdfContentByte vCb = aWriter.getDirectContent();
		Rectangle vPage = iDocument.getPageSize();
		int vLastRow = 0;
		for (G53Line vLine : aLines) {
			if (!"ROW".equals(vLine.iOperation)) {
				LogManager.logSYSOUT("G53: operazione " + vLine.iOperation + " ignorata alla riga " + vLine.iNumber);
				continue;
			}
			float vSize = vLine.getSize(10f);
			float vLeading = vSize * 1.2f;
			// These are the rows that fit between the margins, at least 1. On A4 (842 high) at
			// size 10 that is (842 - 72) / 12 = 64 rows.
			int vMaxRows = Math.max(1, (int) ((vPage.height() - 2 * MARGIN) / vLeading));
			int vRow = vLine.getRow(vLastRow);
			int vCol = vLine.getColumn();
			// A row equal to the last one prints on the same line. A row past the page restarts at
			// row 1 on the next page, and a row above the last keeps its number there.
			if (vRow < vLastRow || vRow > vMaxRows) {
				iDocument.newPage();
				if (vRow > vMaxRows) {
					vRow = 1;
				}
			}
			vLastRow = vRow;
			String vFontName = vLine.has('B') ? (vLine.has('I') ? BaseFont.COURIER_BOLDOBLIQUE : BaseFont.COURIER_BOLD)
					: (vLine.has('I') ? BaseFont.COURIER_OBLIQUE : BaseFont.COURIER);
			// Courier is fixed-pitch, which the column arithmetic below relies on. Characters
			// outside CP1252 cannot be shown.
			BaseFont vFont = BaseFont.createFont(vFontName, BaseFont.CP1252, false);
			vCb.beginText();
			vCb.setFontAndSize(vFont, vSize);
			// A column is 0.6 of the size wide, Courier's advance. At size 10, column 5 starts at
			// x = 36 + 4 * 6 = 60, and row 1 sits 36 + 12 below the top.
			vCb.setTextMatrix(MARGIN + (vCol - 1) * vSize * 0.6f, vPage.height() - MARGIN - vRow * vLeading);
			vCb.showText(vLine.iText);
			vCb.endText();
		}
	}
}
