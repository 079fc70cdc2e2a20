/*
 * One entry of a stackTrace answer. Later scopes and evaluate requests refer to the frame by its
 * id; name, source and line show where it is.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * A frame of the stack trace.
 */
public class StackFrame {
    private int id;
    private String name;
    private Source source;
    private int line;
    private int column;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
