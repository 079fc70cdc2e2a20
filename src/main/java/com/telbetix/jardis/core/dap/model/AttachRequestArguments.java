package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the attach request: the job to attach to and the workspace of the session.
 */
public class AttachRequestArguments {
    private String name;
    private String jobId;
    /**
     * A single string rather than a list. This class has no setters, so the fields are only read
     * here.
     */
    private String workspaceFolders;

    public String getName() {
        return name;
    }

    public String getJobId() {
        return jobId;
    }

    public String getWorkspaceFolders() {
        return workspaceFolders;
    }
}
