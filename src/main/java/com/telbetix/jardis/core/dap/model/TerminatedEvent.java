/*
 * Event with no body of its own; the constructor only names it "terminated".
 */
package com.telbetix.jardis.core.dap.model;

/** 5.1 TERMINATED (E)*/ 
public class TerminatedEvent extends Event {
    public TerminatedEvent() {
        this.event = "terminated";
    }
}
