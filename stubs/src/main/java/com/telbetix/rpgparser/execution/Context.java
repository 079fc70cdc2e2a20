/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

/** What a running program sees of the execution it belongs to. */
public class Context {
    private final Configuration configuration;
    private String executionProgramName;

    Context(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getExecutionProgramName() {
        return executionProgramName;
    }

    public void setExecutionProgramName(String executionProgramName) {
        this.executionProgramName = executionProgramName;
    }
}
