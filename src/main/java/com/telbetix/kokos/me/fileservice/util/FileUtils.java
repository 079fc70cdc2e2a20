package com.telbetix.kokos.me.fileservice.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File operations of the file services.
 */
public class FileUtils {

    /** Deletes a file, or a folder with all it holds (deepest entries first). */
    public static void deletePath(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse natural order puts a child before its parent, so each folder is already
                // empty when deleted. A failure stops the loop and leaves the remaining entries in
                // place.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        } else {
            Files.delete(path);
        }
    }

    /**
     * Without options the file is created or replaced; with options (e.g. APPEND) it is created
     * when missing and written with them.
     */
    public static void writeFile(Path path, byte[] content, OpenOption... options) throws IOException {
        if (options.length == 0) {
            Files.write(path, content);
        } else {
            // The caller only passes the extra modes, such as APPEND or TRUNCATE_EXISTING; CREATE
            // and WRITE are always added first.
            OpenOption[] all = Stream.concat(Stream.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE), Stream.of(options))
                    .toArray(OpenOption[]::new);
            Files.write(path, content, all);
        }
    }

    public static String readFileToString(Path path, Charset charset) throws IOException {
        return new String(Files.readAllBytes(path), charset);
    }

    /** The named charset, or the default when no name is given. */
    public static Charset toCharset(String name, Charset defaultCharset) {
        // Charset.forName throws for an unknown or illegal name rather than falling back to the
        // default.
        return name == null || name.isBlank() ? defaultCharset : Charset.forName(name);
    }
}
