/*
 * Extends the protocol variable with the interpreter type, for use inside the server.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.rpgparser.interpreter.Type;

/**
 * A variable of the debuggee, with its interpreter type.
 */
public class JarikoVariable extends Variable {
    /**
     * Transient, so serialization that honours the modifier leaves it out of what the client
     * receives; null for indicators.
     */
    private final transient Type jarikoType;

    public JarikoVariable(String name, String value, Type jarikoType) {
        this.jarikoType = jarikoType;
        setName(name);
        setValue(value);
    }

    public Type getJarikoType() {
        return jarikoType;
    }
}
