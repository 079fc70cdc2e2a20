package com.telbetix.kokos.sdk.observability;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.MDC;

/**
 * Shared observability context.
 * Holds the application id and fills the MDC for each execution.
 */
public class ObservabilityContext {

    public static final String MDC_APPLICATION_ID = "applicationId";
    public static final String MDC_SESSION_ID = "sessionId";
    public static final String MDC_APP = "app";
    public static final String MDC_USER = "user";
    public static final String MDC_FUN = "fun";

    /**
     * Empty until init is called, so the application id put in the MDC is blank before that.
     */
    private static String applicationId = "";
    /**
     * Identity by default: without a configured sanitizer the fun string goes into the MDC
     * unchanged.
     */
    private static Function<String, String> funSanitizer = Function.identity();

    // Threshold used to consider slow a sanitization of a fun object
    private static final int MAX_SANITIZATION_ACCEPTED_DURATION_MS = 10;

    public static void init(String applicationId) {
        ObservabilityContext.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Sets the function used to sanitize the 'fun' object before it is put into the MDC.
     * @param sanitizer function to be called to sanitize the string representation of the 'fun' object.
     */
    public static void setFunSanitizer(final Function<String, String> sanitizer) {
        if (sanitizer != null) {
            funSanitizer = sanitizer;
        }
    }
    
    /**
     * Sets the MDC arguments for a given execution.
     * @param sessionId    the session unique id.
     * @param app          the application name.
     * @param user         the user name.
     * @param fun          the fun command.
     */
    public static void setMDCArgument(String sessionId, String app, String user, String fun){
        // All four keys are put on every call; a null value is handed to MDC.put as it is.
        MDC.put(MDC_APPLICATION_ID, applicationId);
        MDC.put(MDC_SESSION_ID, sessionId);
        MDC.put(MDC_APP, app);
        MDC.put(MDC_USER, user);

        // Only the sanitizer call is timed, so the measured duration covers user-supplied
        // sanitization alone.
        long start = System.nanoTime();
        final String sanitizedFun = funSanitizer.apply(fun);
        final long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        Span currentSpan = Span.current();
        // The event is recorded only inside a valid span and only above 10 ms; exactly 10 ms is
        // not reported.
        if (currentSpan.getSpanContext().isValid() && durationMs > MAX_SANITIZATION_ACCEPTED_DURATION_MS) {
            currentSpan.addEvent("telbetix.fun.slow_sanitization",
                    Attributes.of(
                            AttributeKey.longKey("duration_ms"), durationMs));
        }

        // A null or empty sanitized value leaves the fun key out of the MDC, which lets a
        // sanitizer suppress it entirely.
        if (sanitizedFun != null && !sanitizedFun.isEmpty()) {
            MDC.put(MDC_FUN, sanitizedFun);
        }
    }

    /**
     * Cleans all the context.
     */
    public static void cleanMDCArgument(){
        // Clears the whole MDC of the current thread, including keys put by other code, not just
        // the five set here.
        MDC.clear();
    }

}
