package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Finds source members in app libraries and files among the classpath resources.
 */
public final class SourceManager {

    private SourceManager() {
    }

    /**
     * Opens a classpath resource; a missing one throws NullPointerException.
     */
    public static InputStream getFileFromResourceAsStream(Path resource) {
        return Objects.requireNonNull(SourceManager.class.getClassLoader().getResourceAsStream(resourceName(resource)),
                "Resource not found: " + resource);
    }

    /**
     * The file system path of a classpath resource.
     */
    public static Path getFilePathFromResource(String resource) throws URISyntaxException {
        URL url = Objects.requireNonNull(SourceManager.class.getClassLoader().getResource(resource), "Resource not found: " + resource);
        return Paths.get(url.toURI());
    }

    /**
     * The file at relativePath in the first library (in the map's order) that holds it, or null.
     */
    public static Path findFilePath(Map<String, SourceLibrary> libraries, Path relativePath) {
        for (SourceLibrary library : libraries.values()) {
            if (library != null && library.getPath() != null) {
                Path candidate = library.getPath().resolve(relativePath);
                if (Files.exists(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Opens the file at relativePath in the first library that holds it; none holding it throws
     * FileNotFoundException.
     */
    public static InputStream getFileAsStream(Map<String, SourceLibrary> libraries, Path relativePath) throws IOException {
        Path path = findFilePath(libraries, relativePath);
        if (path == null) {
            throw new FileNotFoundException(relativePath + " is in no library");
        }
        return Files.newInputStream(path);
    }

    /**
     * Deletes, with their content, the folders named folderName found under baseDir.
     */
    public static void cleanupFolderRecursively(Path baseDir, String folderName) throws IOException {
        if (!Files.isDirectory(baseDir)) {
            return;
        }
        try (Stream<Path> found = Files.walk(baseDir)) {
            for (Path folder : found.filter(path -> Files.isDirectory(path) && path.getFileName().toString().equals(folderName)).toList()) {
                try (Stream<Path> content = Files.walk(folder)) {
                    content.sorted(Comparator.reverseOrder()).forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                }
            }
        }
    }

    private static String resourceName(Path resource) {
        return resource.toString().replace('\\', '/');
    }

    /**
     * The path of a classpath resource (a file or a folder, also inside a jar), or null when the
     * classpath doesn't hold it.
     */
    public static Path findFilePathInResources(Path relativePath) {
        URL url = SourceManager.class.getClassLoader().getResource(resourceName(relativePath));
        if (url == null) {
            return null;
        }
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // opened by an earlier call
                }
            }
            return Paths.get(uri);
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    /**
     * The files (not the folders) directly inside a folder.
     */
    public static List<Path> listFiles(Path folder) throws IOException {
        try (Stream<Path> stream = Files.list(folder)) {
            return stream.filter(Files::isRegularFile).toList();
        }
    }
}
