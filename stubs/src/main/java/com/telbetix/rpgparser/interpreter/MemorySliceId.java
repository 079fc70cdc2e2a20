/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** The static memory of a program in an activation group. */
public class MemorySliceId {
    private final String activationGroup;
    private final String programName;

    public MemorySliceId(String activationGroup, String programName) {
        this.activationGroup = activationGroup;
        this.programName = programName;
    }

    public String getActivationGroup() {
        return activationGroup;
    }

    public String getProgramName() {
        return programName;
    }
}
