package Telbetix.smec_s.utility;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;

/** Opens a file with the desktop's program for it; without a desktop it only logs the path. */
public class FileOpener {

	public static void openFile(File aFile) {
		if (aFile == null) {
			return;
		}
		if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
			LogManager.logSYSOUT("File " + aFile.getAbsolutePath() + " generato!");
			return;
		}
		// Failing to open, for instance with no program for the file type, is logged and not
		// thrown.
		try {
			Desktop.getDesktop().open(aFile);
		} catch (Exception ex) {
			LogManager.error("Impossibile aprire " + aFile, ex);
		}
	}
}
