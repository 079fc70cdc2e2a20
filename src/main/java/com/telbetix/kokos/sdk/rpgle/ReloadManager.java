/*
 * A static-only helper: the private constructor blocks instances, and loadReloadMetadata opens
 * fileName plus ".json" under RELOAD_METADATA_SOURCE_PATH through SourceManager's library search,
 * hands the stream to FileMetadata.createInstance and closes it.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.rpgparser.interpreter.FileMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/**
 * Reads the metadata of a database file that an RPG program declares: RELOAD_METADATA/FILE.json in
 * the libraries of the app.
 */
public class ReloadManager {

    private ReloadManager() {
    }

    public static FileMetadata loadReloadMetadata(String fileName, ExecutionContext context) {
        // The first library in the map's iteration order that holds the file wins; if none holds
        // it, FileNotFoundException is thrown and the catch below turns it into
        // UncheckedIOException.
        try (InputStream in = SourceManager.getFileAsStream(context.getApp().getLibraries(),
                Paths.get(KokosRpgleConfiguration.RELOAD_METADATA_SOURCE_PATH, fileName + ".json"))) {
            return FileMetadata.createInstance(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the metadata of " + fileName, e);
        }
    }
}
