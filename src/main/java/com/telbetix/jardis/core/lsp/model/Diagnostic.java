/*
 * A problem report built once through the constructor; severity is the raw protocol number, and
 * source names the tool that reports it.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A problem found in a document.
 */
public class Diagnostic {
    private Range range;
    private int severity;
    private String source;
    private String message;

    public Diagnostic(Range range, int severity, String source, String message) {
        this.range = range;
        this.severity = severity;
        this.source = source;
        this.message = message;
    }
}
