/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A span of the interpreter's own work. */
public class JarikoTrace {
    private final JarikoTraceKind kind;
    private final String description;

    public JarikoTrace(JarikoTraceKind kind, String description) {
        this.kind = kind;
        this.description = description;
    }

    public JarikoTraceKind getKind() {
        return kind;
    }

    public String getDescription() {
        return description;
    }
}
