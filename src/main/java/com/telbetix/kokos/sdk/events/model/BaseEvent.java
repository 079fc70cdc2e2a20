package com.telbetix.kokos.sdk.events.model;

/**
 * Base of the events sent over RabbitMQ: who sent the event and when (epoch milliseconds). Both
 * travel in the JSON as "source" and "timestamp".
 */
public abstract class BaseEvent {

    private final String source;
    /**
     * Boxed, so an event built through the two-argument constructor can carry a null timestamp.
     */
    private final Long timestamp;

    /**
     * An event built now: the timestamp is the current time.
     */
    protected BaseEvent(String source) {
        this(source, System.currentTimeMillis());
    }

    /**
     * Keeps both values as given, nulls included; no current time is filled in.
     */
    protected BaseEvent(String source, Long timestamp) {
        this.source = source;
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
