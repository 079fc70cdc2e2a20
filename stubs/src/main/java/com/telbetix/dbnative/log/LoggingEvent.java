/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative.log;

/** One event of the native file access: what was called, on which file, and how long it took. */
public class LoggingEvent {
    private final String eventKey;
    private final String nativeMethodCall;
    private final String fileName;
    private final String message;
    private final Long elapsedTime;

    public LoggingEvent(String eventKey, String nativeMethodCall, String fileName, String message, Long elapsedTime) {
        this.eventKey = eventKey;
        this.nativeMethodCall = nativeMethodCall;
        this.fileName = fileName;
        this.message = message;
        this.elapsedTime = elapsedTime;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getNativeMethodCall() {
        return nativeMethodCall;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMessage() {
        return message;
    }

    public boolean isMeasuredEvent() {
        return elapsedTime != null;
    }

    public Long getElapsedTime() {
        return elapsedTime;
    }
}
