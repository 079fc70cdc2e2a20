/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import java.io.File;

public class Options {
    private boolean muteSupport;
    private File compiledProgramsDir;
    private boolean muteVerbose;
    private ToAstConfiguration toAstConfiguration = new ToAstConfiguration();
    private CallProgramHandler callProgramHandler;
    private boolean dumpSourceOnExecutionError;
    private boolean debuggingInformation;
    private boolean profilingSupport;

    /** A copy with every option given. */
    public Options copy(boolean muteSupport, File compiledProgramsDir, boolean muteVerbose, ToAstConfiguration toAstConfiguration,
                        CallProgramHandler callProgramHandler, boolean dumpSourceOnExecutionError, boolean debuggingInformation,
                        boolean profilingSupport) {
        Options options = new Options();
        options.muteSupport = muteSupport;
        options.compiledProgramsDir = compiledProgramsDir;
        options.muteVerbose = muteVerbose;
        options.toAstConfiguration = toAstConfiguration;
        options.callProgramHandler = callProgramHandler;
        options.dumpSourceOnExecutionError = dumpSourceOnExecutionError;
        options.debuggingInformation = debuggingInformation;
        options.profilingSupport = profilingSupport;
        return options;
    }

    public boolean getMuteSupport() {
        return muteSupport;
    }

    public File getCompiledProgramsDir() {
        return compiledProgramsDir;
    }

    public boolean getMuteVerbose() {
        return muteVerbose;
    }

    public ToAstConfiguration getToAstConfiguration() {
        return toAstConfiguration;
    }

    /** Asked first when a program calls another: it may run the call itself. */
    public CallProgramHandler getCallProgramHandler() {
        return callProgramHandler;
    }

    public boolean getDumpSourceOnExecutionError() {
        return dumpSourceOnExecutionError;
    }

    public void setDumpSourceOnExecutionError(boolean dumpSourceOnExecutionError) {
        this.dumpSourceOnExecutionError = dumpSourceOnExecutionError;
    }

    public boolean getDebuggingInformation() {
        return debuggingInformation;
    }

    public void setDebuggingInformation(boolean debuggingInformation) {
        this.debuggingInformation = debuggingInformation;
    }

    public boolean getProfilingSupport() {
        return profilingSupport;
    }

    public void setProfilingSupport(boolean profilingSupport) {
        this.profilingSupport = profilingSupport;
    }
}
