package com.telbetix.jardis.core.dap.model;

/** 5.4 LAUNCH (R)*/ 
public class LaunchRequestArguments {
   
//   If true, the launch request should launch the program without enabling debugging.
//   This optional property may be missing.
    private boolean noDebug;
    
//   Name of debug session configuration.
//   Mandatory.
    private String name;
    
//   Absolute path to the program to debug.
//   Optional.
    private String program;
    
//   The meaning of the workspaceFolders depends on the session type. For debug sessions the workspaceFolders entry denotes the workspace that owns the debug session.
//   The property is typed as a string, but should be interpreted as a URI denoting a workspace.
//   Optional.
    private String workspaceFolders;
    
    /**
     * A missing noDebug property reads as false, since the primitive boolean defaults to false.
     */
    public boolean isNoDebug() {
        return noDebug;
    }

    public void setNoDebug(boolean noDebug) {
        this.noDebug = noDebug;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is mandatory, but nothing here enforces that, so it stays null until it is set.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public String getWorkspaceFolders() {
        return workspaceFolders;
    }

    /**
     * This holds a single string read as a workspace URI, not a list, despite the plural name.
     */
    public void setWorkspaceFolders(String workspaceFolders) {
        this.workspaceFolders = workspaceFolders;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, so this is safe to log before all fields are set.
        return "LaunchRequestArguments{" +
                "noDebug=" + noDebug +
                ", name='" + name + '\'' +
                ", program='" + program + '\'' +
                ", workspaceFolders='" + workspaceFolders + '\'' +
                '}';
    }
}
