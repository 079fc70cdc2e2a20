/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.Map;

/** A span the RPG program marks in its own source. */
public class RpgTrace {
    private final String program;
    private final String description;
    private final Map<String, String> captures;

    public RpgTrace(String program, String description, Map<String, String> captures) {
        this.program = program;
        this.description = description;
        this.captures = captures;
    }

    public Map<String, String> getCaptures() {
        return captures;
    }

    @Override
    public String toString() {
        return program + " - " + description;
    }
}
