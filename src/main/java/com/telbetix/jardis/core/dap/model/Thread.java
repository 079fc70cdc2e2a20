/*
 * A debuggee thread in the threads answer, with a numeric id and a display name.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * A thread of the debuggee.
 */
public class Thread {
    private long id;
    private String name;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
