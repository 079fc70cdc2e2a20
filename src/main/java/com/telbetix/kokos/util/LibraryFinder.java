package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Finds objects in the libraries of the app of a call, as a library list does: each library is a
 * folder whose sub-folders are its source files, whose files are the members ("NAME.ext").
 * Libraries are searched in the order of the app's configuration.
 */
public class LibraryFinder {
    /**
     * Every search walks this map's keys, so which library matches first depends on the map's
     * iteration order.
     */
    private final Map<String, SourceLibrary> libraries;
    /** The member file (with its extension) of the last search by member without extension. */
    private String fileFound = "";

    public LibraryFinder(ExecutionContext context) {
        this.libraries = context.getApp().getLibraries();
    }

    /**
     * The pattern uses the default file system's glob syntax and is matched against a single name,
     * so "A*" matches "ABC".
     */
    public static PathMatcher getGlobMatcher(String pattern) {
        return FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }

    /**
     * A library exists only when it is configured, has a path, and that path is a directory at the
     * time of the call.
     */
    public boolean exist(String library) {
        return path(library) != null;
    }

    /** The repository of the library, or null. */
    public String whichLibraryRepo(String library) {
        SourceLibrary source = libraries.get(library);
        return source == null ? null : source.getRepo();
    }

    /** The first library holding a member NAME.ext (ext among the extensions) in any of its files. */
    public Optional<String> searchLibraryByExtensions(String objectName, String[] extensions) throws IOException {
        // A library that is unknown or has no directory gives no folders and is passed over.
        for (String library : libraries.keySet()) {
            if (isInLibraryByExtensions(library, objectName, extensions)) {
                return Optional.of(library);
            }
        }
        return Optional.empty();
    }

    public boolean isInLibraryByExtensions(String library, String objectName, String[] extensions) throws IOException {
        for (Path folder : folders(library)) {
            for (String extension : extensions) {
                // The extension is appended as it is, so it must carry its dot: "ABC" with
                // ".rpgle" looks for ABC.rpgle.
                if (Files.isRegularFile(folder.resolve(objectName + extension))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first library holding the file (a blank member) or the member, with any extension, of the file. */
    public Optional<String> searchLibraryByFileMember(String file, String member) throws IOException {
        for (String library : libraries.keySet()) {
            if (isInLibraryByFileMember(library, file, member)) {
                return Optional.of(library);
            }
        }
        return Optional.empty();
    }

    public boolean isInLibraryByFileMember(String library, String file, String member) throws IOException {
        Path folder = fileFolder(library, file);
        if (folder == null) {
            return false;
        }
        // A blank member needs only the file's folder; otherwise a member file must match in it.
        return member.isBlank() || memberFile(folder, member).isPresent();
    }

    /** As searchLibraryByFileMember for a member; getFileFound then gives its file name. */
    public Optional<String> searchLibraryByFileMemberWithoutExtension(String file, String member) throws IOException {
        for (String library : libraries.keySet()) {
            if (searchFileMemberWithoutExtensionInLibrary(library, file, member).isPresent()) {
                return Optional.of(library);
            }
        }
        return Optional.empty();
    }

    /** The library when it holds the member of the file; getFileFound then gives its file name. */
    public Optional<String> searchFileMemberWithoutExtensionInLibrary(String library, String file, String member) throws IOException {
        Path folder = fileFolder(library, file);
        if (folder == null) {
            return Optional.empty();
        }
        Optional<String> found = memberFile(folder, member);
        // fileFound is left unchanged when nothing is found, so it reflects only the last search
        // that returned a library.
        found.ifPresent(name -> fileFound = name);
        return found.map(name -> library);
    }

    public String getFileFound() {
        return fileFound;
    }

    /** The names (without extension) of the members with those extensions, in every library, matching the glob. */
    public List<String> searchMatchingByExtensions(String position, String[] extensions) throws IOException {
        List<String> found = new ArrayList<>();
        for (String library : libraries.keySet()) {
            found.addAll(searchMatchingByExtensions(library, position, extensions));
        }
        // The TreeSet drops names found in several libraries and sorts the result.
        return new ArrayList<>(new TreeSet<>(found));
    }

    public List<String> searchMatchingByExtensions(String library, String position, String[] extensions) throws IOException {
        PathMatcher matcher = getGlobMatcher(position);
        TreeSet<String> found = new TreeSet<>();
        for (Path folder : folders(library)) {
            // Files.list is not recursive, so only the direct entries of each file folder are
            // seen.
            try (Stream<Path> members = Files.list(folder)) {
                // The stem is cut at the last dot, so "A.B.rpgle" gives "A.B", and the glob is
                // matched against the stem, not the full name.
                members.map(member -> member.getFileName().toString())
                        .filter(name -> Arrays.stream(extensions).anyMatch(name::endsWith))
                        .map(name -> name.substring(0, name.lastIndexOf('.')))
                        .filter(name -> matcher.matches(Path.of(name)))
                        .forEach(found::add);
            }
        }
        return new ArrayList<>(found);
    }

    /** The names of the files (folders) of every library matching the glob. */
    public List<String> searchMatchingFolders(String position) throws IOException {
        TreeSet<String> found = new TreeSet<>();
        for (String library : libraries.keySet()) {
            found.addAll(searchMatchingFolders(library, position));
        }
        return new ArrayList<>(found);
    }

    public List<String> searchMatchingFolders(String library, String position) throws IOException {
        PathMatcher matcher = getGlobMatcher(position);
        // Only folder names are matched, and the result is sorted by name.
        return folders(library).stream().map(folder -> folder.getFileName().toString())
                .filter(name -> matcher.matches(Path.of(name))).sorted().toList();
    }

    private Path path(String library) {
        SourceLibrary source = libraries.get(library);
        // Null covers an unknown library, a library with no path, and a path that is not a
        // directory; every caller treats null as no library.
        return source == null || source.getPath() == null || !Files.isDirectory(source.getPath()) ? null : source.getPath();
    }

    /** The folder of the file in the library, or null. */
    private Path fileFolder(String library, String file) {
        Path path = path(library);
        Path folder = path == null ? null : path.resolve(file);
        // Null when the library or the file's folder is missing.
        return folder == null || !Files.isDirectory(folder) ? null : folder;
    }

    private List<Path> folders(String library) throws IOException {
        Path path = path(library);
        if (path == null) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(path)) {
            // Only directories count, sorted by path, so the folders of a library are searched in
            // name order.
            return folders.filter(Files::isDirectory).sorted().toList();
        }
    }

    private static Optional<String> memberFile(Path folder, String member) throws IOException {
        try (Stream<Path> members = Files.list(folder)) {
            // This matches the bare name or the name plus one extension with no further dot. "ABC"
            // matches "ABC" and "ABC.rpgle", but not "ABC.old.rpgle" or "ABCD.rpgle". After
            // sorting, "ABC" comes before "ABC.rpgle".
            return members.map(path -> path.getFileName().toString())
                    .filter(name -> name.equals(member) || name.startsWith(member + ".") && name.indexOf('.', member.length() + 1) < 0)
                    .sorted().findFirst();
        }
    }
}
