/*
 * Maps each workspace document URI to a JSON file under the configured metadata root, at the
 * document's absolute path with its root stripped and ".json" appended, and reads, writes, lists
 * and deletes those files with Gson. JarikoUtils.isCopy decides whether a file is handled as
 * CopyMetadata or ProgramMetadata. One instance is cached per configuration, and its reentrant
 * lock guards single-document reads, writes and diagnostic invalidation; the listing and
 * bulk-delete methods run without it. Invalidating a copy cascades to its parent programs, and
 * removing a program also detaches it from every copy that lists it as parent.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMetadataConfig;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to manage the metadata of the jariko language (lsp) workspace.
 * Provides methods to create and query the metadata.
 */
public class WorkspaceMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceMetadata.class);
    /**
     * Also serves as this instance's key in INSTANCES.
     */
    private final WorkspaceMetadataConfig workspaceMetadataConfig;
    /**
     * Needed to manage multithreading
     */
    private final Lock metadataDocumentsLocker = new ReentrantLock();


    /**
     * Should be used only by a single thread (the language server thread).
     * This class offers a 'singleton with configuration management', but its
     * implementation is not thread safe.
     */
    private static final Map<WorkspaceMetadataConfig, WorkspaceMetadata> INSTANCES = new HashMap<>();

    /**
     * Private so that instances are only obtained through getInstance.
     */
    private WorkspaceMetadata(WorkspaceMetadataConfig workspaceMetadataConfig) {
        this.workspaceMetadataConfig = workspaceMetadataConfig;
    }

    public static WorkspaceMetadata getInstance(WorkspaceMetadataConfig workspaceMetadataConfig) {
        // Configurations that are equal by equals/hashCode share one instance; the plain HashMap
        // is not synchronised.
        return INSTANCES.computeIfAbsent(workspaceMetadataConfig, WorkspaceMetadata::new);
    }
    public static DocumentMetadata createDocumentMetadata(URI documentURI) {
        // Only chooses the subtype; the new metadata is not written until storeDocumentMetadata is
        // called.
        if (JarikoUtils.isCopy(documentURI)) {
            return new CopyMetadata(documentURI);
        }

        return new ProgramMetadata(documentURI);
    }

    public WorkspaceMetadataConfig getWorkspaceMetadataConfig() {
        return workspaceMetadataConfig;
    }

    /**
     * Returns the stored metadata for the document if they exist, otherwise it returns {@code null}.
     * Metadata of a program expire only if the document was modified after the metadata were created.
     * Does not check if there was a change to a child copy for a program.
     */
    public DocumentMetadata getDocumentMetadata(URI documentURI) {
        // Reentrant, so invalidateDiagnosticParams can call this while it already holds the lock.
        metadataDocumentsLocker.lock();
        try {
            Path documentMetadataPath = this.toDocumentMetadataPath(documentURI);
            Path documentPath = JarikoUtils.uriToPath(documentURI);
            // Copy metadata is returned whenever both files exist; program metadata only if its
            // file is at least as new as the document, so a document saved after its metadata was
            // written yields null.
            if (Files.exists(documentPath) && Files.exists(documentMetadataPath)
                    && (JarikoUtils.isCopy(documentPath.toString())
                        || Files.getLastModifiedTime(documentMetadataPath).compareTo(Files.getLastModifiedTime(documentPath)) >= 0)
            ) {
                try (Reader reader = Files.newBufferedReader(documentMetadataPath, StandardCharsets.UTF_8)) {
                    // The class to deserialise into is chosen from the document path, not from the
                    // JSON content.
                    if (JarikoUtils.isCopy(documentPath.toString())) {
                        return new Gson().fromJson(reader, CopyMetadata.class);
                    }
                    return new Gson().fromJson(reader, ProgramMetadata.class);
                }
            }
        } catch (IOException e) {
            // I/O failures surface unchecked; the finally block still releases the lock.
            throw new RuntimeException(e);
        } finally {
            this.metadataDocumentsLocker.unlock();
        }

        // Reached when either file is missing or program metadata is stale.
        return null;
    }

    /**
     * Parses each program metadata file found by getMetadataProgramsPaths and hands it to the
     * consumer, without taking the lock; an unreadable file aborts the walk with a
     * RuntimeException and later files are not visited.
     */
    public void getProgramsMetadata(Consumer<ProgramMetadata> programMetadataConsumer) {
        // try-with-resources closes the Files.find stream, which holds open directory handles.
        try (Stream<Path> entries = this.getMetadataProgramsPaths()) {
            entries.forEach(path -> {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    programMetadataConsumer.accept(new Gson().fromJson(reader, ProgramMetadata.class));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copy counterpart of getProgramsMetadata, with the same lock-free, fail-on-first-error
     * behaviour.
     */
    public void getCopiesMetadata(Consumer<CopyMetadata> copiesMetadataConsumer) {
        try (Stream<Path> entries = this.getMetadataCopiesPaths()) {
            entries.forEach(path -> {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    copiesMetadataConsumer.accept(new Gson().fromJson(reader, CopyMetadata.class));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the metadata of a document as JSON.
     * The optional callback receives the path of the written metadata file.
     */
    public void storeDocumentMetadata(DocumentMetadata documentMetadata, Consumer<Path> didDocumentMetadataCreate) {
        metadataDocumentsLocker.lock();
        try {
            // Also creates the parent directories, so the writer below can open the file.
            Path documentMetadataPath = this.toDocumentMetadataPath(documentMetadata.getURI());
            String json = new Gson().toJson(documentMetadata);

            // With default options the file is created or truncated, so the previous metadata is
            // fully replaced.
            try (Writer writer = Files.newBufferedWriter(documentMetadataPath, StandardCharsets.UTF_8)){
                writer.write(json);
            }
            // Called only after the writer is closed, while the lock is still held.
            if (didDocumentMetadataCreate != null) {
                didDocumentMetadataCreate.accept(documentMetadataPath);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            metadataDocumentsLocker.unlock();
        }
    }

    public void storeDocumentMetadata(DocumentMetadata documentMetadata) {
        storeDocumentMetadata(documentMetadata, null);
    }

    /**
     * Walks the whole metadata root; reverse path order puts children before their directories, so
     * a directory is only attempted after its contents. Files that fail to delete, such as
     * directories that are not yet empty, go to the consumer instead of throwing.
     */
    public void deleteDocumentsMetadata(Consumer<File> notDeletedFile) {
        try (Stream<Path> streams = Files.walk(workspaceMetadataConfig.getMetadataRootDir())) {
             streams
                .sorted(Comparator.reverseOrder())
                .filter(this.filterMetadataDocumentsPaths())
                .map(Path::toFile)
                .forEach(file -> {
                     if (!file.delete()) {
                         notDeletedFile.accept(file);
                     }
                });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a program, clears its stored diagnostics and rewrites the file; for a copy, recurses
     * into each parent, so every program that includes it gets cleared. The nested calls re-enter
     * the lock.
     */
    public void invalidateDiagnosticParams(URI documentURI) {
        this.metadataDocumentsLocker.lock();
        try {
            DocumentMetadata metadata = this.getDocumentMetadata(documentURI);
            if (metadata == null) {
                // No metadata, or stale program metadata, leaves nothing to invalidate.
                return;
            }

            if (JarikoUtils.isCopy(documentURI)) {
                ((CopyMetadata) metadata).getParents().forEach(this::invalidateDiagnosticParams);
            } else {
                ((ProgramMetadata) metadata).setSourceIdToPublishDiagnosticsParams(null);
                // Persisted so the next getDocumentMetadata sees the cleared diagnostics.
                this.storeDocumentMetadata(metadata);
            }
        } finally {
            this.metadataDocumentsLocker.unlock();
        }
    }

    /**
     * Invalidates the diagnostics of the document and deletes its metadata.
     * When the document is a program, it is also removed from the parents of the copies.
     */
    public void removeMetadata(URI documentURI) {
        // Must run before the delete below, because a copy's parents can only be reached through
        // its stored metadata.
        this.invalidateDiagnosticParams(documentURI);

        //remove this documentUri from all copies that consider this document as parent
        if (!JarikoUtils.isCopy(documentURI)) {
            try {
                // Rewrites only copies whose metadata lists this program as parent; the exists
                // check skips files removed since the search.
                this.getMetadataCopiesPaths()
                        .filter(metadataPath -> Files.exists(metadataPath))
                        .map(path -> {
                            try {
                                return new Gson().fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), CopyMetadata.class);
                            } catch (IOException e) {
                                LOGGER.error("Cannot read: " + documentURI, e);
                            }
                            // Null marks an unreadable file, which the next filter drops.
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .filter(copyMetadata -> copyMetadata.isChildOf(documentURI))
                        .forEach(copyMetadata -> {
                            copyMetadata.removeParent(documentURI);
                            this.storeDocumentMetadata(copyMetadata);
                        });
            } catch (IOException e) {
                // Only logged, so the document's own metadata is still deleted below.
                LOGGER.error("Cannot remove parent uri: " + documentURI, e);
            }
        }

        try {
            // No error when the document never had metadata.
            Files.deleteIfExists(this.toDocumentMetadataPath(documentURI));
        } catch (IOException e) {
            LOGGER.error("Cannot delete metadata for: " + documentURI,  e);
        }
    }

    /**
     * Selects ".json" files whose name without that suffix is not a copy. The root is created
     * first so that Files.find does not fail on a missing directory.
     */
    private Stream<Path> getMetadataProgramsPaths() throws IOException {

        if (!Files.exists(this.workspaceMetadataConfig.getMetadataRootDir())) {
            Files.createDirectories(this.workspaceMetadataConfig.getMetadataRootDir());
        }

        // Integer.MAX_VALUE searches the whole tree; replaceFirst strips only a trailing ".json",
        // so "name.ext.json" is tested as "name.ext".
        return Files
                .find(
                        this.workspaceMetadataConfig.getMetadataRootDir(),
                        Integer.MAX_VALUE,
                        (path, basicFileAttributes) ->
                                path.toString().endsWith(".json")
                                && !JarikoUtils.isCopy(path.toString().replaceFirst("\\.json$", ""))
                )
                .filter(this.filterMetadataDocumentsPaths());
    }
    /**
     * Same search as getMetadataProgramsPaths, keeping only names that isCopy accepts.
     */
    private Stream<Path> getMetadataCopiesPaths() throws IOException {

        if (!Files.exists(this.workspaceMetadataConfig.getMetadataRootDir())) {
            Files.createDirectories(this.workspaceMetadataConfig.getMetadataRootDir());
        }

        return Files
                .find(
                        this.workspaceMetadataConfig.getMetadataRootDir(),
                        Integer.MAX_VALUE,
                        (path, basicFileAttributes) ->
                                path.toString().endsWith(".json")
                                && JarikoUtils.isCopy(path.toString().replaceFirst("\\.json$", ""))
                )
                .filter(this.filterMetadataDocumentsPaths());
    }
    /**
     * A null folder list accepts every path; otherwise a path must start with a configured folder.
     * Path.startsWith compares whole name elements rather than string prefixes, and an empty list
     * accepts nothing.
     */
    private Predicate<Path> filterMetadataDocumentsPaths() {
        return path -> {
            if (workspaceMetadataConfig.getMetadataFoldersPaths() == null) {
                return true;
            }

            return this.workspaceMetadataConfig.getMetadataFoldersPaths()
                    .stream()
                    .anyMatch(
                            path::startsWith
                    );
        };
    }

    /**
     * For example, document path "/ws/src/DOC" becomes "<metadata root>/ws/src/DOC.json".
     * Directories are created as a side effect, even when the caller only reads.
     */
    private Path toDocumentMetadataPath(URI documentURI) {
        try {
            if (Files.notExists(this.workspaceMetadataConfig.getMetadataRootDir())) {
                Files.createDirectories(this.workspaceMetadataConfig.getMetadataRootDir());
            }
            Path uriPath = JarikoUtils.uriToPath(documentURI);
            // Stripping the root keeps resolve from discarding the metadata root, which it would
            // do for an absolute path.
            Path relativeUriPath = uriPath.getRoot().relativize(uriPath);
            Path documentMetadataPath = workspaceMetadataConfig.getMetadataRootDir()
                    .resolve(Paths.get(relativeUriPath + ".json"));

            if (!Files.exists(documentMetadataPath.getParent())) {
                Files.createDirectories(documentMetadataPath.getParent());

            }

            return documentMetadataPath;

        } catch (IOException e) {
            // Directory creation failures surface unchecked to every caller.
            throw new RuntimeException(e);
        }
    }
}
