/*
 * Carries one primitive flag, workDoneProgress, which is false until set, so absence and an
 * explicit false look the same.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressOptions {

    private boolean workDoneProgress;

    public boolean isWorkDoneProgress() {
        return workDoneProgress;
    }

    public void setWorkDoneProgress(final boolean workDoneProgress) {
        this.workDoneProgress = workDoneProgress;
    }

}
