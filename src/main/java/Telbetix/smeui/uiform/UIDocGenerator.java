package Telbetix.smeui.uiform;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Base of the document generators, with what they share. */
public class UIDocGenerator {

	/**
	 * Writes aPdf to aOut protected: aMasterPassword guards the permissions (the OR of
	 * aPermissions), aUserPassword the opening ("" lets anyone open it); 128-bit keys when
	 * aStrength128. Protection errors come back as IOException.
	 */
	public static void encryptPdf(File aPdf, OutputStream aOut, String aMasterPassword, String aUserPassword, int[] aPermissions,
			boolean aStrength128) throws IOException {
		int vPermissions = 0;
		// Permission flags are OR-ed together; an empty array gives 0.
		for (int vPermission : aPermissions) {
			vPermissions |= vPermission;
		}
		PdfReader vReader = new PdfReader(aPdf.getAbsolutePath());
		try {
			// getBytes uses the platform default charset, so the key bytes of non-ASCII passwords
			// depend on it.
			PdfEncryptor.encrypt(vReader, aOut, aUserPassword.getBytes(), aMasterPassword.getBytes(), vPermissions, aStrength128);
		} catch (DocumentException ex) {
			throw new IOException(ex);
		} finally {
			vReader.close();
			// aOut is closed here even on failure; callers must not write to it afterwards.
			aOut.close();
		}
	}
}
