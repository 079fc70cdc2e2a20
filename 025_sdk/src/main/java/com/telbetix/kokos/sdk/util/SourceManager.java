package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.SourceLibrary;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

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

    private static String resourceName(Path resource) {
        return resource.toString().replace('\\', '/');
    }
}
