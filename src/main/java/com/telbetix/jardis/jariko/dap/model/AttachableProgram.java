package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.util.function.Function;

/**
 * A program the host is about to run, offered to the attached debug sessions; the one that takes
 * it builds the program's context for its own session.
 */
public class AttachableProgram implements Message {
    private final String name;
    private final Function<JardisSession, JarikoDebugeeContext> contextSupplier;

    /**
     * The context is not built here; the supplier is applied later, with the session that takes
     * the program.
     */
    public AttachableProgram(String name, Function<JardisSession, JarikoDebugeeContext> contextSupplier) {
        this.name = name;
        this.contextSupplier = contextSupplier;
    }

    public String getName() {
        return name;
    }

    public Function<JardisSession, JarikoDebugeeContext> getContextSupplier() {
        return contextSupplier;
    }

    @Override
    public String toString() {
        // The supplier is left out of the text.
        return "AttachableProgram{name=" + name + '}';
    }
}
