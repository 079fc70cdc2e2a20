/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

public class Options {
    private boolean debuggingInformation;

    public void setDebuggingInformation(boolean debuggingInformation) {
        this.debuggingInformation = debuggingInformation;
    }
}
