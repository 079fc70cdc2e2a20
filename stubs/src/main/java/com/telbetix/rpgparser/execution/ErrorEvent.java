/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.parsing.facade.SourceReference;

/** An error met while parsing or running a program, at the line of sourceReference. */
public class ErrorEvent {
    private final Throwable error;
    private final ErrorEventSource errorEventSource;
    private final int absoluteLine;
    private final SourceReference sourceReference;
    private final String fragment;

    public ErrorEvent(Throwable error, ErrorEventSource errorEventSource, int absoluteLine, SourceReference sourceReference) {
        this(error, errorEventSource, absoluteLine, sourceReference, null);
    }

    public ErrorEvent(Throwable error, ErrorEventSource errorEventSource, int absoluteLine, SourceReference sourceReference, String fragment) {
        this.error = error;
        this.errorEventSource = errorEventSource;
        this.absoluteLine = absoluteLine;
        this.sourceReference = sourceReference;
        this.fragment = fragment;
    }

    /** The source line of the error, when known. */
    public String getFragment() {
        return fragment;
    }

    public Throwable getError() {
        return error;
    }

    public SourceReference getSourceReference() {
        return sourceReference;
    }

    @Override
    public String toString() {
        return "ErrorEvent{" + errorEventSource + ", line " + absoluteLine + ": " + error.getMessage() + '}';
    }
}
