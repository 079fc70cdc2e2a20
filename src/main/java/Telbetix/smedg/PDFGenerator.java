package Telbetix.smedg;

import com.telbetix.kokos.h53.me.connectors.FilesDownloader;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;

import java.awt.Color;

/** Base of the PDF generators: fonts by code, and where the files a print names come from. */
public class PDFGenerator {

	/** Set per request by the ME: fetches the files a print names; unset, files are read locally. */
	public static InheritableThreadLocal<FilesDownloader> telbetixFilesDownloader = new InheritableThreadLocal<FilesDownloader>();

	/**
	 * The font of a code: C (or COURIER) Courier, T (or TIMES) Times, otherwise Helvetica; another
	 * registered font name is used as is.
	 */
	public static Font getFont(String aCode, float aSize, int aStyle, Color aColor) {
		// A null code counts as empty and gives Helvetica.
		String vCode = aCode == null ? "" : aCode.trim().toUpperCase();
		String vName;
		// C and T are matched before the registration test, so they need no registration.
		if (vCode.equals("C") || vCode.startsWith("COURIER")) {
			vName = FontFactory.COURIER;
		} else if (vCode.equals("T") || vCode.startsWith("TIMES")) {
			vName = FontFactory.TIMES_ROMAN;
		} else if (vCode.isEmpty() || vCode.equals("H") || vCode.startsWith("HELVETICA") || !FontFactory.isRegistered(aCode)) {
			vName = FontFactory.HELVETICA;
		} else {
			vName = aCode;
		}
		// A null colour gives black.
		return FontFactory.getFont(vName, aSize, aStyle, aColor == null ? Color.BLACK : aColor);
	}
}
