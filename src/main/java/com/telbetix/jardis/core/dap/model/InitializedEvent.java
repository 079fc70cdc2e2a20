package com.telbetix.jardis.core.dap.model;

/**
 * This event indicates that the debug adapter is ready to accept configuration requests.
 */
public class InitializedEvent extends Event {
    /**
     * Sets only the event name to "initialized". No body is created.
     */
    public InitializedEvent() {
        super();
        event = "initialized";
    }
}
