/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.ast;

/** The description of the procedures an API exports, and how the API is loaded. */
public class ApiDescriptor {
    private final LoadApiPolicy loadApiPolicy;

    public ApiDescriptor() {
        this(LoadApiPolicy.Static, null, null, null);
    }

    public ApiDescriptor(LoadApiPolicy loadApiPolicy, Object variables, Object procedures, Object includes) {
        this.loadApiPolicy = loadApiPolicy;
    }

    public LoadApiPolicy getLoadApiPolicy() {
        return loadApiPolicy;
    }

    @Override
    public String toString() {
        return "ApiDescriptor(" + loadApiPolicy + ")";
    }
}
