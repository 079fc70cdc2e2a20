/*
 * Wraps an OpenTelemetry span and its scope so that code can open a span as a child of the current
 * context, make it current and add attributes. The span is then ended through endSpan or through
 * try-with-resources.
 */
package com.telbetix.kokos.sdk.trace;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

public class TelbetixSpan implements AutoCloseable{

    /**
     * Read once when the class loads and used as the tracer name for every span.
     */
    private static final String TRACE_SERVICE_NAME = System.getenv("OTEL_SERVICE_NAME");

    private Span span;
    private Scope scope;

    public TelbetixSpan startSpan(String spanName) {
        span = GlobalOpenTelemetry.getTracer(TRACE_SERVICE_NAME)
                .spanBuilder(spanName)
                .setParent(Context.current())
                .startSpan();
        // Making the span current lets spans started before endSpan nest under it.
        scope = span.makeCurrent();
        return this;
    }

    @Deprecated
    public TelbetixSpan startSpan(String spanName, Attributes attributes) {
        span = GlobalOpenTelemetry.getTracer(TRACE_SERVICE_NAME)
                .spanBuilder(spanName)
                .setParent(Context.current())
                .setAllAttributes(attributes)
                .startSpan();
        scope = span.makeCurrent();
        return this;
    }

    /**
     * Needs startSpan first, since span is null before that call and after endSpan.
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

    public void endSpan() {
        // The scope is closed before the span ends, which restores the previous context, and both
        // fields are cleared so a second call does nothing.
        if (scope != null) {
            scope.close();
            scope = null;
        }
        if (span != null) {
            span.end();
            span = null;
        }
    }

    @Override
    public void close() {
        endSpan();
    }
}
