/*
 * Locates and reads source files either from local directories or from a member on the local IBM i
 * system read with JT400's SequentialFile. getStream and getAndReadToList choose between these by
 * the location string "standard" or "as400", and they log any other value and return null. The
 * AS400 branches use only the first directory, read records by number from 1 until none is
 * returned, and disconnect in a finally block. getJavaProgram loads a class by name from the first
 * library's jar when one is set, and otherwise from the class path.
 */
package com.telbetix.kokos.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.SequentialFile;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceManager {

	/**
	 * File extensions, dot included, are appended directly to a file name when building paths.
	 */
	public static final String RPGLE = ".rpgle";
	public static final String SCH = ".sch";
	public static final String LAY = ".lay";
	public static final String SET = ".set";
	public static final String XML = ".xml";
	public static final String MBR = ".mbr";
	public static final String JSON = ".json";
	public static final String JS = ".mjs";
	public static final String SPL = ".spl";
	public static final String PROPERTIES = ".properties";
	public static final String CLASS = ".class";
	public static final String JAVA = ".java";
	public static final String EMPTY = "";

	public static final String AS400_SEPARATOR = "/";
	public static final String AS400_CURRENT = "*CURRENT";
	public static final String LOCALHOST = "localhost";

	private static final Logger LOGGER = LoggerFactory.getLogger(SourceManager.class.getName());

	/**
	 * Inserts a newline after each run of 100 characters. '.' does not match a line break, so
	 * counting restarts on each existing line: a 250-character line becomes lines of 100, 100 and
	 * 50 characters. Null input is logged and gives null.
	 */
	public static InputStream formatStringToInputStream(String fileStr) {
		InputStream is = null;
		String s;
		if (fileStr != null) {
			s = fileStr.replaceAll("(.{100})", "$1\n");
			is = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
		} else {
			LOGGER.error("Trying to format a null file");
		}
		return is;
	}

	/**
	 * Returns the first existing dir/fileName+ext in list order, or null when no directory has it;
	 * ext must carry its leading dot.
	 */
	public static File get(List<Path> sourceDirsPath, String fileName, String ext) {
		for (Path dir : sourceDirsPath) {
			File srcFile = new File(dir + File.separator + fileName + ext);
			if (srcFile.exists()) {
				return srcFile;
			}
		}
		return null;
	}

	public static List<String> readFileContent(File file) throws KokosException {
		try {
			// Files.readAllLines decodes as UTF-8 and fails on malformed bytes; any IOException
			// becomes a KokosException.
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			throw new KokosException(e);
		}
	}

	/**
	 * Opens one member. With "as400", the library comes from the first directory and the path is
	 * library/fileName/memberName of type MBR. With "standard", the path is
	 * dir/fileName/memberName+ext and the first directory whose file opens wins. The caller must
	 * close the stream; null means not found, failed, or a wrong location.
	 */
	public static InputStream getStream(List<Path> directories, String fileName, String memberName, String ext,
			String sourceLocation) {
		InputStream in = null;
		switch (sourceLocation) {
		case "as400":
			String source;
			int recordNumber;
			Record record;
			SequentialFile seqFile;
			AS400 system = new AS400(LOCALHOST, AS400_CURRENT, AS400_CURRENT);
			// Only the first directory is read on the AS400
			Iterator<Path> iterator = directories.iterator();
			if (iterator.hasNext()) {
				Path dir = iterator.next();
				QSYSObjectPathName dirPath = new QSYSObjectPathName(dir.toString());
				QSYSObjectPathName memberPath = new QSYSObjectPathName(dirPath.getLibraryName(),fileName, memberName, "MBR");
				seqFile = new SequentialFile(system, memberPath.getPath());
				try {
					seqFile.setRecordFormat();
					seqFile.open(SequentialFile.READ_ONLY, 1, SequentialFile.COMMIT_LOCK_LEVEL_DEFAULT);
					recordNumber = 1;
					// Records are read by number from 1, and the loop stops at the first number
					// for which read returns null; field 2 of each record becomes one line of
					// text.
					record = seqFile.read(recordNumber);
					source = "";
					while (record != null) {
						recordNumber++;
						source = source + record.getField(2);
						source = source + "\n";
						record = seqFile.read(recordNumber);
					}
					in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error while trying to read from as400");
					e.printStackTrace();
				} finally {
					system.disconnectAllServices();
				}
				// in stays null when any step above threw, because the stream is built only after
				// the whole member is read.
				if (in == null) {
					LOGGER.error(memberName + " NOT FOUND!");
				} else {
					LOGGER.debug("FOUND + " + memberName + " SUCCESSFULLY!");
				}
				return in;
			}
			// Reached only with an empty directory list, so the method returns null.
			break;
		case "standard":
			for (Path dir : directories) {
				File srcFile = new File(dir + File.separator + fileName + File.separator + memberName
						+ ext);
				try {
					in = new FileInputStream(srcFile);
					break;
				} catch (FileNotFoundException e1) {
					// File not in this dir.
				}
			}
			break;
		default:
			LOGGER.error("WRONG 'SOURCE_LOCATION' CONFIGURATION IN KOKOS1-CONFIG.PROPERTIES: USE 'as400' OR 'standard'");
			break;
		}
		return in;
	}

	public static InputStream getStream(List<Path> directories, String fileName, String ext, String sourceLocation) {
		return getStream(directories, fileName, ext, file -> {}, sourceLocation);
	}
	
	/**
	 * Opens a plain file. With "standard" it opens dir/fileName+ext, e.g. "/src" + "PGM" +
	 * ".rpgle" gives "/src/PGM.rpgle", and passes that path to foundFile. With "as400" it reads
	 * dir/fileName.mbr from the first directory, ignores ext and never calls foundFile.
	 */
	public static InputStream getStream(List<Path> directories, String fileName, String ext, Consumer<Path> foundFile, String sourceLocation) {
		InputStream in = null;
		String source;
		int recordNumber;

		switch (sourceLocation) {
		case "as400":
			Record record;
			String path;
			SequentialFile seqFile;
			AS400 system = new AS400(LOCALHOST, AS400_CURRENT, AS400_CURRENT);
			// Only the first directory is read on the AS400
			Iterator<Path> iterator = directories.iterator();
			if (iterator.hasNext()) {
				Path dir = iterator.next();
				path = dir + File.separator + fileName + ".mbr";
				seqFile = new SequentialFile(system, path);
				try {
					seqFile.setRecordFormat();
					seqFile.open(SequentialFile.READ_ONLY, 1, SequentialFile.COMMIT_LOCK_LEVEL_DEFAULT);
					recordNumber = 1;
					record = seqFile.read(recordNumber);
					source = "";
					while (record != null) {
						recordNumber++;
						source = source + record.getField(2);
						source = source + "\n";
						record = seqFile.read(recordNumber);
					}
					in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error while trying to read from as400");
					e.printStackTrace();
				} finally {
					system.disconnectAllServices();
				}
				if (in == null) {
					LOGGER.error(fileName + " NOT FOUND!");
				} else {
					LOGGER.debug("FOUND + " + fileName + " SUCCESSFULLY!");
				}
				return in;
			}
			break;
		case "standard":
			Path srcFile;
			for (Path dir : directories) {
				srcFile = Paths.get(dir + File.separator + fileName + ext);
				try {
					in = new FileInputStream(srcFile.toFile());
					if(foundFile != null) {
						foundFile.accept(srcFile);
					}
					break;
				} catch (FileNotFoundException e1) {
					// File not in this dir.
				}
			}
			break;
		default:
			LOGGER.error("WRONG 'SOURCE_LOCATION' CONFIGURATION IN KOKOS1-CONFIG.PROPERTIES: USE EITHER 'as400' OR 'standard'");
			break;
		}
		return in;
	}

	/**
	 * Joins all lines with no separator, so "ab" and "cd" give "abcd". An empty file gives null,
	 * since text starts as the first readLine result. FileReader decodes with the platform default
	 * charset.
	 */
	public static String readSource(File source) throws IOException {
		FileReader fileReader = new FileReader(source);
		BufferedReader fileBufferedReader = new BufferedReader(fileReader);
		String text;
		String line = fileBufferedReader.readLine();

		text = line;
		while (true) {
			line = fileBufferedReader.readLine();
			if (line == null) {
				break;
			}
			text = text + line;
		}
		fileReader.close();
		fileBufferedReader.close();
		return text;
	}

	/**
	 * Returns each line without its terminator, in file order; an empty file gives an empty list.
	 */
	public static List<String> readToList(File source) throws IOException {
		List<String> lines = new ArrayList<String>();

		FileReader fileReader = new FileReader(source);
		BufferedReader fileBufferedReader = new BufferedReader(fileReader);
		String line = fileBufferedReader.readLine();
		while (line != null) {
			lines.add(line);
			line = fileBufferedReader.readLine();
		}
		fileReader.close();
		fileBufferedReader.close();
		return lines;
	}

	/**
	 * Reads a file as a list of lines. The AS400 branch takes field 2 of each record of
	 * dir/fileName.mbr in the first directory. The standard branch finds dir/fileName+ext with get
	 * and returns a mutable copy of its lines. The result is null for an unknown location or for
	 * an AS400 call with no directory.
	 */
	public static List<String> getAndReadToList(List<Path> directories, String fileName, String ext, String sourceLocation)
			throws IOException, AS400SecurityException, KokosException {
		List<String> lines;
		String path;
		SequentialFile seqFile;
		switch (sourceLocation) {
		// An AS400 read failure is logged and thrown as a KokosException.
		case "as400":
			AS400 system = new AS400(LOCALHOST, AS400_CURRENT, AS400_CURRENT);
			// Only the first directory is read on the AS400
			Iterator<Path> iterator = directories.iterator();
			if (iterator.hasNext()) {
				Path dir = iterator.next();
				path = dir + "/" + fileName + ".mbr";
				seqFile = new SequentialFile(system, path);
				lines = new ArrayList<String>();
				try {
					seqFile.setRecordFormat();
					seqFile.open(SequentialFile.READ_ONLY, 1, SequentialFile.COMMIT_LOCK_LEVEL_DEFAULT);
					int recordNumber = 1;
					Record record = seqFile.read(recordNumber);
					while (record != null) {
						recordNumber++;
						lines.add(record.getField(2).toString());
						record = seqFile.read(recordNumber);
					}
				} catch (Exception e) {
					LOGGER.error("Error while trying to read from as400");
					throw new KokosException("Error while trying to read from as400", e);
				} finally {
					system.disconnectAllServices();
				}
				// For .sch members, a trimmed line ending in '+' is joined to the next line
				// without the '+'. Walking backwards means the next line is already fully joined:
				// ["A+", "B+", "C"] becomes ["A+", "BC"] at i = 1 and ["ABC"] at i = 0. Only the
				// AS400 branch does this.
				if (ext.equals(SCH)) {
					String l;
					for (int i = lines.size() - 2; i >= 0; i--) {
						l = lines.get(i).trim();
						while (l.endsWith("+")) {
							l = l.substring(0, l.length() - 1);
							l = l.concat(lines.get(i + 1));
							lines.set(i, l);
							lines.remove(i + 1);
						}
					}
				}
				return lines;
			}
			break;
		case "standard":
			File file = get(directories, fileName, ext);
			if (file == null) {
				// The "standard" branch throws for a missing file; the AS400 branch throws when the
				// member cannot be read.
				throw new KokosException(fileName + "." + ext + " not found");
			}
			return new ArrayList<>(readFileContent(file));	
		default:
			LOGGER.error("WRONG 'SOURCE_LOCATION' CONFIGURATION IN KOKOS1-CONFIG.PROPERTIES: USE EITHER 'as400' OR 'standard'");
			break;
		}
		return null;
	}

	/**
	 * Loads javaPackage.programName. If the first library has a jar path, a new URLClassLoader
	 * over that jar, parented by this class's loader, is tried first and initialises the class. If
	 * that fails, or no jar is set, Class.forName with the caller's loader is used. Returns null
	 * when neither finds the class.
	 */
	public Class<?> getJavaProgram(String programName, List<SourceLibrary> libraries, String javaPackage) throws KokosException {
		if(libraries.size() > 0 && libraries.get(0).getJavaJarPath() != null) {
			URL url;
			try {
				url = libraries.get(0).getJavaJarPath().toUri().toURL();
			} catch (MalformedURLException e) {
				throw new KokosException("DSL customized jar not found in " + libraries.get(0).getJavaJarPath().toString(), e);
			}
			// URLClassLoader asks its parent first, so a class the parent loader can see is taken
			// from the parent, not from the jar.
			URLClassLoader child = new URLClassLoader(new URL[] { url }, this.getClass().getClassLoader());
			try {
				return Class.forName(javaPackage + "." + programName, true, child);
			} catch (ClassNotFoundException e) {
			}
		}
		try {
			return Class.forName(javaPackage + "." + programName);
		} catch (ClassNotFoundException e1) {
		}
		return null;
	}
}
