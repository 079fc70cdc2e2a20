/*
 * Enumerates the message keys for materialized function jobs and their table columns. Each
 * constant carries a dotted lookup path, which getPath returns to satisfy LanguageMessageProvider.
 */
package com.telbetix.kokos.dto;

import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

public enum ApplicationMessage implements LanguageMessageProvider {
    INPUT_ERROR("materializedFun.inputError"),
    JOB_STARTED("materializedFun.jobStarted"),
    REFRESH_FUN("materializedFun.refreshFun"),
    JOB_FAILED("materializedFun.jobFailed"),
    JOB_FAILED_WITH_ERROR("materializedFun.jobFailedWithError"),
    JOB_COMPLETED("materializedFun.jobCompleted"),
    JOB_COMPLETED_AT("materializedFun.jobCompletedAt"),
    JOB_TERMINATED("materializedFun.jobTerminated"),
    EXECUTE_FUN("materializedFun.executeFun"),
    RE_RUN_FUN("materializedFun.reRunFun"),
    NO_JOB_RUNNING("materializedFun.noJobRunning"),
    JOB_UNKNOWN_STATUS("materializedFun.jobUnknownStatus"),
    JOB_NOT_EXECUTED("materializedFun.jobNotExecuted"),
    JOB_RUNNING("materializedFun.jobRunning"),
    JOB_INTERRUPTED("materializedFun.jobInterrupted"),
    GENERIC_ERROR("materializedFun.genericError"),
    IMPOSSIBLE_TERMINATE_JOB("materializedFun.impossibleTerminate"),
    DATA_READY("materializedFun.dataReady"),
    STOP_FUN("materializedFun.stopFun"),
    /**
     * From here on the paths use the materializedFunColumns prefix, so these constants name column
     * headers rather than job states or actions.
     */
    COLUMN_STATUS("materializedFunColumns.status"),
    COLUMN_LAST_EXECUTION("materializedFunColumns.lastExecution"),
    COLUMN_DELETE("materializedFunColumns.delete"),
    COLUMN_RERUN("materializedFunColumns.rerun"),
    COLUMN_ERROR_MESSAGE("materializedFunColumns.errorMessage");

    /**
     * Set once from the constant's argument; the enum offers no way to change it afterwards.
     */
    private final String path;

    ApplicationMessage(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }
}
