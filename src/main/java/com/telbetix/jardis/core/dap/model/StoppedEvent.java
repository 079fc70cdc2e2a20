/*
 * Stopped event whose constructor fixes the event name to "stopped" and creates an empty
 * StoppedEventBody, so callers only set the body's fields.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.6 STOPPED (E)*/
public class StoppedEvent extends Event<StoppedEventBody> {
    public StoppedEvent() {
        event = "stopped";
        body = new StoppedEventBody();    
    }

    @Override
    public StoppedEventBody getBody() {
        return body;
    }

    @Override
    public void setBody(StoppedEventBody body) {
        this.body = body;
    }
}
