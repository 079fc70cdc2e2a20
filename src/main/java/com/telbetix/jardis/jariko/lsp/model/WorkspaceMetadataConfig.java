/*
 * Value object naming the metadata root and the metadata folders of one session. Its equals and
 * hashCode let two configs with the same root and folders stand for each other.
 */
package com.telbetix.jardis.jariko.lsp.model;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Where the metadata are stored, and the folders of it that belong to a session (null for all).
 */
public class WorkspaceMetadataConfig {
    private final Path metadataRootDir;
    private final List<Path> metadataFoldersPaths;

    public WorkspaceMetadataConfig(Path metadataRootDir, List<Path> metadataFoldersPaths) {
        this.metadataRootDir = metadataRootDir;
        this.metadataFoldersPaths = metadataFoldersPaths;
    }

    public Path getMetadataRootDir() {
        return metadataRootDir;
    }

    public List<Path> getMetadataFoldersPaths() {
        return metadataFoldersPaths;
    }

    @Override
    public boolean equals(Object o) {
        // The root is compared directly; the folder lists are compared with Objects.equals, so a
        // null list (all folders) equals only another null. List equality is order-sensitive: [a,
        // b] is not equal to [b, a].
        return o instanceof WorkspaceMetadataConfig that && metadataRootDir.equals(that.metadataRootDir)
                && Objects.equals(metadataFoldersPaths, that.metadataFoldersPaths);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two methods consistent.
        return Objects.hash(metadataRootDir, metadataFoldersPaths);
    }
}
