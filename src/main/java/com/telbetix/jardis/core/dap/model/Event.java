package com.telbetix.jardis.core.dap.model;

/**
 * An event of the debug adapter protocol, sent by the adapter without a request.
 */
public class Event<T> {
    private int seq;
    /**
     * Fixed to "event"; subclasses set the event name, as OutputEvent does with "output".
     */
    private String type = "event";
    protected String event;
    protected T body;

    public String getEvent() {
        return event;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // seq and type are left out of this text.
        return "Event{event=" + event + ", body=" + body + '}';
    }
}
