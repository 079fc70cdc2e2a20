package com.telbetix.kokos.sdk.util;

/**
 * Helpers for reporting exceptions.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The messages of the exception and of each of its causes, joined by " -> "; an exception
     * without a message is named by its class.
     */
    public static String concatenateAllCause(Throwable e) {
        // A null exception gives an empty string. Example: "load failed -> java.io.IOException".
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (!sb.isEmpty()) {
                sb.append(" -> ");
            }
            sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
            // Stops on a cause that is the throwable itself, which would otherwise repeat forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return sb.toString();
    }
}
