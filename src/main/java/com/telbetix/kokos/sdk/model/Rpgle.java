package com.telbetix.kokos.sdk.model;

/**
 * RPGLE settings of an app: where the daily FUN statistics are written.
 */
public class Rpgle {

    /**
     * Null until set; no default path is applied here.
     */
    private String basePathFunStatistics;

    public String getBasePathFunStatistics() {
        return basePathFunStatistics;
    }

    public void setBasePathFunStatistics(String basePathFunStatistics) {
        this.basePathFunStatistics = basePathFunStatistics;
    }
}
