package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads, row by row, a member of a source file of the app's libraries, or the list of the members
 * of a source file. A file or member that no library holds throws UncheckedIOException.
 */
public class LibraryReader {
    private final Map<String, SourceLibrary> libraries;
    private List<String> rows = new ArrayList<>();
    private Path absolutePath;

    public LibraryReader(ExecutionContext context) {
        this.libraries = context.getApp().getLibraries();
    }

    /** Loads the names (without extension) of the members of the file, from the first library holding it. */
    public void loadFile(String file) {
        // Libraries are tried in the order of values(), and those without a path are skipped. The
        // first one holding the file's folder wins, even when that folder is empty.
        Path folder = libraries.values().stream().filter(library -> library.getPath() != null)
                .map(library -> library.getPath().resolve(file)).filter(Files::isDirectory).findFirst()
                .orElseThrow(() -> new UncheckedIOException(new IOException("File " + file + " is in no library")));
        try (Stream<Path> members = Files.list(folder)) {
            // Only regular files are listed. The extension is cut at the last dot, so "A.rpgle"
            // and "A.sch" both give "A" and that name appears twice.
            rows = members.filter(Files::isRegularFile).map(member -> member.getFileName().toString())
                    .map(name -> name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This is set only after the listing succeeds, so a failed load keeps the previous rows
        // and path.
        absolutePath = folder.toAbsolutePath();
    }

    /** Loads the rows of the member (member + extension) of the file, from the first library holding it. */
    public void loadMember(String file, String member, String extension) {
        // The first library in which member + extension is a regular file is used.
        Path path = libraries.values().stream().filter(library -> library.getPath() != null)
                .map(library -> library.getPath().resolve(file).resolve(member + extension)).filter(Files::isRegularFile).findFirst()
                .orElseThrow(() -> new UncheckedIOException(new IOException("Member " + member + " of " + file + " is in no library")));
        read(path);
    }

    /** Loads the rows of the member (member + extension) of the file of that library. */
    public void loadMember(String library, String file, String member, String extension) {
        // Only the named library is tried; an unknown library and a missing member both throw.
        SourceLibrary source = libraries.get(library);
        Path path = source == null ? null : source.getPath().resolve(file).resolve(member + extension);
        if (path == null || !Files.isRegularFile(path)) {
            throw new UncheckedIOException(new IOException("Member " + member + " of " + library + "/" + file + " not found"));
        }
        read(path);
    }

    public int getSize() {
        return rows.size();
    }

    public String getAt(int position) {
        return rows.get(position);
    }

    public String getAbsolutePath() {
        // This has a value only after a successful load.
        return absolutePath.toString();
    }

    /** The last change of the loaded member or file. */
    public Date getLastEditDate() {
        try {
            // The file system is asked on each call, so a change made after the load is reflected.
            return new Date(Files.getLastModifiedTime(absolutePath).toMillis());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read(Path path) {
        try {
            // The whole member is read into memory as UTF-8, and undecodable bytes surface as
            // UncheckedIOException.
            rows = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        absolutePath = path.toAbsolutePath();
    }
}
