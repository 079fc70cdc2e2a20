package com.telbetix.kokos.sdk.trace;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

// A Telbetix span need to implement AutoCloseable in order to use it in try-with-resources blocks and so to "decorate" 
// the usual span it offers methods to start and end in a transparent way (OTEL needs a separate context for start and end)
public class TelbetixSpan implements AutoCloseable{
    /**
     * Read once at class load; if the variable is unset the tracer is requested with a null
     * instrumentation name.
     */
    private static final String TRACE_SERVICE_NAME = System.getenv("OTEL_SERVICE_NAME");
    private Span span;
    private Scope scope;

    public TelbetixSpan() {};

    /**
     * Calling a start method twice without ending overwrites the fields, so the first span and
     * scope are never closed.
     */
    public TelbetixSpan startSpan(String spanName) {
        // The new span is parented to whatever span is current on this thread, so nested
        // TelbetixSpans form a tree.
        this.span = GlobalOpenTelemetry.getTracer(TRACE_SERVICE_NAME).spanBuilder(spanName)
                                            .setParent(Context.current())
                                            .startSpan();
        // Making the span current is what lets spans started later on this thread become its
        // children; the scope must be closed on the same thread.
        this.scope = span.makeCurrent();

        return this;
    }


    public TelbetixSpan startSpan(String spanName, Attributes attributes) {
        this.span = GlobalOpenTelemetry.getTracer(TRACE_SERVICE_NAME).spanBuilder(spanName)
                                            .setParent(Context.current())
                                            .setAllAttributes(attributes)
                                            .startSpan();
        this.scope = span.makeCurrent();

        return this;
    }

    /**
     * Throws NullPointerException if no start method has been called, because span is still null.
     */
    public TelbetixSpan setAttribute(String key, String value) {
        this.span.setAttribute(key, value);
        return this;
    }

    public TelbetixSpan setAttribute(String key, long value) {
        this.span.setAttribute(key, value);
        return this;
    }

    public TelbetixSpan setAttribute(String key, double value) {
        this.span.setAttribute(key, value);
        return this;
    }

    public TelbetixSpan setAttribute(String key, boolean value) {
        this.span.setAttribute(key, value);
        return this;
    }

    /**
     * The scope is closed before the span ends so the previous context is restored first. Nulling
     * both makes a second call a no-op.
     */
    public void endSpan() {
        if (this.scope != null) {
            this.scope.close();
            this.scope = null;
        }
        if (this.span != null) {
            this.span.end();
            this.span = null;
        }
    }

    @Override
    public void close() {
        endSpan();
    }
}
