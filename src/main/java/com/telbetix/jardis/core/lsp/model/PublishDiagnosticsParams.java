/*
 * Pairs a document uri with its full list of diagnostics. The list replaces what the client showed
 * before, so an empty list clears them.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Params of textDocument/publishDiagnostics.
 */
public class PublishDiagnosticsParams {
    private String uri;
    private List<Diagnostic> diagnostics;

    public String getUri() {
        return uri;
    }

    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    public PublishDiagnosticsParams(String uri, List<Diagnostic> diagnostics) {
        this.uri = uri;
        this.diagnostics = diagnostics;
    }
}
