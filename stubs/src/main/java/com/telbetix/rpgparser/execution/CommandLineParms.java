/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.Value;

import java.util.Map;

/** The parameters of a program call, as they are when the program returns. */
public class CommandLineParms {
    private final Map<String, Value> namedParams;

    public CommandLineParms(Map<String, Value> namedParams) {
        this.namedParams = namedParams;
    }

    public Map<String, Value> getNamedParams() {
        return namedParams;
    }
}
