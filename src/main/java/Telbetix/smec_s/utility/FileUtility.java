package Telbetix.smec_s.utility;

import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers of the engine, and its temporary folders (one per session, under *LOOCUP_TMP_DIR). */
public class FileUtility {

	public static File getFile(String aPath) {
		return aPath == null ? null : new File(aPath);
	}

	public static File getFile(String aDir, String aName) {
		return new File(aDir, aName);
	}

	/**
	 * The file aName in aDir, the folder created if missing. With aCheckLock the file, when it
	 * exists, must not be held by another program: then null.
	 */
	public static File getFile(String aDir, String aName, boolean aCheckLock) {
		File vDir = new File(aDir);
		// A missing folder that cannot be created gives null.
		if (!vDir.exists() && !vDir.mkdirs()) {
			return null;
		}
		File vFile = new File(vDir, aName);
		if (aCheckLock && vFile.exists()) {
			// The lock is only probed. Closing the resources releases it, so the caller gets the
			// file with no lock held.
			try (RandomAccessFile vRaf = new RandomAccessFile(vFile, "rw"); FileLock vLock = vRaf.getChannel().tryLock()) {
				// tryLock returns null when another program holds an overlapping lock.
				if (vLock == null) {
					return null;
				}
			} catch (Exception ex) {
				// Any failure to open or lock, such as a read-only file or a lock already held in
				// this JVM, also gives null.
				LogManager.error("File " + vFile + " in uso", ex);
				return null;
			}
		}
		return vFile;
	}

	/** A file in aDir named aName, or name_1.ext, name_2.ext… when that one exists. */
	public static File getNonOverwriteFile(String aDir, String aName) {
		File vDir = new File(aDir);
		if (!vDir.exists() && !vDir.mkdirs()) {
			return null;
		}
		// Only the last dot splits name and extension: "a.tar.gz" gives "a.tar" and ".gz". A name
		// without a dot has no extension.
		int vDot = aName.lastIndexOf('.');
		String vBase = vDot > -1 ? aName.substring(0, vDot) : aName;
		String vExt = vDot > -1 ? aName.substring(vDot) : "";
		File vFile = new File(vDir, aName);
		// Counts up from 1 until a name is free: with "r.pdf" and "r_1.pdf" present this gives
		// "r_2.pdf". The file is only named, not created.
		for (int i = 1; vFile.exists(); i++) {
			vFile = new File(vDir, vBase + "_" + i + vExt);
		}
		return vFile;
	}

	public static boolean fileExists(File aFile) {
		return aFile != null && aFile.exists();
	}

	public static boolean fileExists(String aPath) {
		return aPath != null && new File(aPath).exists();
	}

	public static boolean isValidDirPath(String aPath) {
		return aPath != null && new File(aPath).isDirectory();
	}

	/** The extension after the last dot, with the dot when aWithDot; "" when there is none. */
	public static String getFileExtension(File aFile, boolean aWithDot) {
		if (aFile == null) {
			return "";
		}
		String vName = aFile.getName();
		// A name such as ".cfg" has the extension "cfg".
		int vDot = vName.lastIndexOf('.');
		if (vDot < 0) {
			return "";
		}
		return aWithDot ? vName.substring(vDot) : vName.substring(vDot + 1);
	}

	/** The name of the file or folder, the way a file object is described. */
	public static String getFileDescription(String aPath) {
		File vFile = getFile(aPath);
		return vFile == null ? "" : vFile.getName();
	}

	/** A path written with / and without a trailing separator. */
	public static String validateStringAsPath(String aPath) {
		if (aPath == null) {
			return null;
		}
		// Trims and turns backslashes into slashes: " C:\dir\ " becomes "C:/dir".
		String vPath = aPath.trim().replace('\\', '/');
		// Stops at one character, so "/" stays "/" instead of turning empty.
		while (vPath.length() > 1 && vPath.endsWith("/")) {
			vPath = vPath.substring(0, vPath.length() - 1);
		}
		return vPath;
	}

	/** As validateStringAsPath, made absolute. */
	public static String validateStringAsCompletePath(String aPath) {
		String vPath = validateStringAsPath(aPath);
		// Empty paths and ones starting with a scheme of two or more letters, such as "http:",
		// come back as they are. A single letter before ':' is a drive and is made absolute.
		if (StringUtility.isEmptyString(vPath) || vPath.matches("^[A-Za-z]+:.*") && !vPath.matches("^[A-Za-z]:.*")) {
			return vPath;
		}
		return new File(vPath).getAbsolutePath();
	}

	public static void copy(File aFrom, File aTo) throws IOException {
		// An existing target is overwritten.
		Files.copy(aFrom.toPath(), aTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String readFileInVar(File aFile) {
		try {
			// Read in the platform's default charset. A read error is logged and gives null.
			return new String(Files.readAllBytes(aFile.toPath()), Charset.defaultCharset());
		} catch (IOException ex) {
			LogManager.error(ex);
			return null;
		}
	}

	public static void write(String aText, String aPath, boolean aAppend) {
		try {
			// Uses the default charset. Errors are logged and not thrown.
			writeNoExceptionCatch(aText, new File(aPath), Charset.defaultCharset().name(), aAppend);
		} catch (IOException ex) {
			LogManager.error(ex);
		}
	}

	public static void writeNoExceptionCatch(String aText, File aFile, String aCharset, boolean aAppend) throws IOException {
		// Missing parent folders are made first. If that fails, the stream below throws.
		if (aFile.getParentFile() != null) {
			aFile.getParentFile().mkdirs();
		}
		try (Writer vWriter = new OutputStreamWriter(new FileOutputStream(aFile, aAppend), aCharset)) {
			// Null text writes nothing, so with aAppend false the file ends up empty.
			vWriter.write(aText == null ? "" : aText);
		}
	}

	/** The session's temporary folder aSubFolder, created when missing. */
	public static String getLoocupTempFolder(String aSessionID, String aSubFolder) {
		// A blank variable falls back to LOOCUP_TMP under java.io.tmpdir.
		String vRoot = UIVariableManager.getVarValue("*LOOCUP_TMP_DIR");
		if (StringUtility.isEmptyString(vRoot)) {
			vRoot = new File(System.getProperty("java.io.tmpdir"), "LOOCUP_TMP").getPath();
		}
		// A blank session ID shares the NOSESSION folder. A null sub-folder means the session
		// folder itself.
		File vFolder = new File(new File(vRoot, StringUtility.isEmptyString(aSessionID) ? "NOSESSION" : aSessionID), aSubFolder == null ? "" : aSubFolder);
		vFolder.mkdirs();
		return vFolder.getPath();
	}

	public static File getLoocupTempFile(String aSessionID, String aSubFolder, String aName) {
		return new File(getLoocupTempFolder(aSessionID, aSubFolder), aName);
	}

	/** A new file in the session's temporary folder aSubFolder, named aName (unique if it exists). */
	public static File createTempFile(String aSessionID, String aSubFolder, String aName) {
		// Picks a free name instead of overwriting, as getNonOverwriteFile does.
		return getNonOverwriteFile(getLoocupTempFolder(aSessionID, aSubFolder), aName);
	}

	/** A new empty file aPrefix…aSuffix in the session's temporary folder aSubFolder. */
	public static File createTempFile(String aSessionID, String aSubFolder, String aPrefix, String aSuffix) {
		try {
			// File.createTempFile needs a prefix of at least three characters and puts a random
			// part between prefix and suffix. A null suffix gives ".tmp".
			return File.createTempFile(aPrefix, aSuffix, new File(getLoocupTempFolder(aSessionID, aSubFolder)));
		} catch (IOException ex) {
			LogManager.error(ex);
			return null;
		}
	}
}
