/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The description of a database file, as read from its metadata JSON. */
public class FileMetadata {
    private final String json;

    private FileMetadata(String json) {
        this.json = json;
    }

    public static FileMetadata createInstance(InputStream in) throws IOException {
        return new FileMetadata(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
