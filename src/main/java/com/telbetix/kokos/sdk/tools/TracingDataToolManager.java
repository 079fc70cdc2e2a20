/*
 * Wraps OpenTelemetry tracing for callers by keeping one current TelbetixSpan per manager
 * instance. startSpan creates a span and stores it. The attribute setters, endSpan and close all
 * act on whichever span was stored last, so one of the startSpan overloads must be called before
 * any of them. The instance therefore carries mutable state and is not meant to follow two spans
 * at once.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import io.opentelemetry.api.common.Attributes;

@SdkTool(name = "Tracing", description = "Tracing tool is used to manage tracing data in Kokos Microexecutors using OpenTelemetry.")
public class TracingDataToolManager extends DataToolManager {

    /**
     * Null until a startSpan call, so calling setAttribute, endSpan or close on a fresh instance
     * throws NullPointerException. Each new startSpan overwrites it, and after that the earlier
     * span is reachable only through the reference returned when it was started.
     */
    private TelbetixSpan telbetixSpan;

    @SdkToolMethod(description = "Start a new tracing span with the given name.",
            params = { @SdkToolMethod.Param(name = "spanName", description = "The name of the span to start.") },
            returns = "com.telbetix.kokos.sdk.trace.TelbetixSpan"
    )
    public TelbetixSpan startSpan(String spanName) {
        // A new TelbetixSpan is created for each call, and the value stored is the one returned by
        // its startSpan, which is also handed back to the caller.
        this.telbetixSpan = new TelbetixSpan().startSpan(spanName);
        return telbetixSpan;
    }

    @SdkToolMethod(description = "" +
            "Starts a new span with the given name and attributes using OpenTelemetry.\n" +
            "Example:\n" +
            "      // Build attributes for the span\n" +
            "      Attributes attributes = Attributes.builder()\n" +
            "              .put(AttributeKey.stringKey(\"user.id\"), \"12345\")\n" +
            "              .put(AttributeKey.stringKey(\"operation\"), \"data-processing\")\n" +
            "              .put(AttributeKey.booleanKey(\"isSuccess\"), true)\n" +
            "              .build();\n" +
            "      // Start a span with a name and attributes\n" +
            "      telbetixSpan.startSpan(\"processDataSpan\", attributes);\n" +
            "      // Perform operations within the span...\n" +
            "      // Close the span (optional depending on implementation)\n" +
            "      telbetixSpan.end();",
            params = { @SdkToolMethod.Param(name = "spanName", description = "The name of the span to start."),
                       @SdkToolMethod.Param(name = "attributes", description = "Attributes to be associated with the span.", type = "io.opentelemetry.api.common.Attributes") }
    )
    public TelbetixSpan startSpan(String spanName, Attributes attributes) {
        // Works like the single-argument overload, except that the attributes are attached to the
        // span as it starts.
        this.telbetixSpan = new TelbetixSpan().startSpan(spanName, attributes);
        return telbetixSpan;
    }

    @SdkToolMethod(description = "Set attribute for a span.",
            params = {
                    @SdkToolMethod.Param(name = "key", description = "The key of the attribute."),
                    @SdkToolMethod.Param(name = "value", description = "The value of the attribute.")
            }
    )
    public TelbetixSpan setAttribute(String key, String value) {
        // Returns the span's own return value, so calls can be chained on the span itself rather
        // than on this manager.
        return this.telbetixSpan.setAttribute(key, value);
    }

    @SdkToolMethod(description = "Set attribute for a span.",
            params = {
                    @SdkToolMethod.Param(name = "key", description = "The key of the attribute."),
                    @SdkToolMethod.Param(name = "value", description = "The value of the attribute.", type = "long")
            }
    )
    public TelbetixSpan setAttribute(String key, long value) {
        // The overloads differ only in the value type, so Java picks the one matching the static
        // type of the argument. A Java int literal, for example 5, widens to the long overload.
        return this.telbetixSpan.setAttribute(key, value);
    }

    @SdkToolMethod(description = "Set attribute for a span.",
            params = {
                    @SdkToolMethod.Param(name = "key", description = "The key of the attribute."),
                    @SdkToolMethod.Param(name = "value", description = "The value of the attribute.", type = "double")
            }
    )
    public TelbetixSpan setAttribute(String key, double value) {
        // Acts on the stored span, so after a later startSpan, attributes go to the new span and
        // not the old one.
        return this.telbetixSpan.setAttribute(key, value);
    }

    @SdkToolMethod(description = "Set attribute for a span.",
            params = {
                    @SdkToolMethod.Param(name = "key", description = "The key of the attribute."),
                    @SdkToolMethod.Param(name = "value", description = "The value of the attribute.", type = "boolean")
            }
    )
    public TelbetixSpan setAttribute(String key, boolean value) {
        // Uses the boolean overload of the span's setter, so the attribute is recorded with a
        // boolean value rather than a string.
        return this.telbetixSpan.setAttribute(key, value);
    }

    @SdkToolMethod(description = "End the current span.")
    public void endSpan(){
        // Ends the span but keeps the reference, so later setter calls still reach this span until
        // startSpan replaces it.
        this.telbetixSpan.endSpan();
    }

    @SdkToolMethod(description = "Close the current span and release resources. Calls the endSpan method internally.")
    public void close(){
        // Delegates to the span's close. The annotation describes close as ending the span too, so
        // calling endSpan first is not required.
        this.telbetixSpan.close();
    }
}
