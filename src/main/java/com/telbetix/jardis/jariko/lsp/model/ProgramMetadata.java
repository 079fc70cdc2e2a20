package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a program: its links to copies and the diagnostics of its last check, by
 * source (the program's uri or a copy's).
 */
public class ProgramMetadata extends DocumentMetadata {
    /**
     * Null until set. The setter keeps the caller's list itself.
     */
    private List<DocumentLink> documentLinks;
    /**
     * Null until a check has stored it. Keys are source ids as strings (a program or copy uri),
     * and the setter keeps the caller's map itself.
     */
    private Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams;

    public ProgramMetadata(URI uri) {
        super(uri);
    }

    public void setDocumentLinks(List<DocumentLink> documentLinks) {
        this.documentLinks = documentLinks;
    }

    public Map<String, PublishDiagnosticsParams> getSourceIdToPublishDiagnosticsParams() {
        return sourceIdToPublishDiagnosticsParams;
    }

    public void setSourceIdToPublishDiagnosticsParams(Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams) {
        this.sourceIdToPublishDiagnosticsParams = sourceIdToPublishDiagnosticsParams;
    }
}
