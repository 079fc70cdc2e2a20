/*
 * Records which programs include a copy, by their uris. The set keeps insertion order, so a
 * duplicate is stored once and the uris come back in the order they were first added.
 */
package com.telbetix.jardis.jariko.lsp.model;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The metadata of a copy: the programs that include it.
 */
public class CopyMetadata extends DocumentMetadata {
    private final Set<URI> parents = new LinkedHashSet<>();

    public CopyMetadata(URI uri) {
        super(uri);
    }

    /**
     * Returns the live set, not a copy, so a caller's changes to it change this metadata.
     */
    public Set<URI> getParents() {
        return parents;
    }

    public boolean isChildOf(URI programUri) {
        return parents.contains(programUri);
    }

    public void addParent(URI programUri) {
        parents.add(programUri);
    }

    public void removeParent(URI programUri) {
        parents.remove(programUri);
    }
}
