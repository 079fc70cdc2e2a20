package com.telbetix.kokos.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The batch section of a micro executor's YAML: the Quartz scheduler's threads, misfire threshold
 * and cluster check-in interval (ms), whether one-shot FUNs are stored by Quartz (persistence) or
 * kept in memory, and the timeout (ms) of a one-shot FUN's dispatch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchConfiguration {

    /**
     * These defaults apply when the YAML omits a key.
     */
    private int threadCount = 10;
    /**
     * 5 is Java's normal thread priority.
     */
    private int threadPriority = 5;
    /**
     * In milliseconds: 60000 is 60 s.
     */
    private int misfireThreshold = 60000;
    /**
     * In milliseconds: 7500 is 7.5 s.
     */
    private int clusterCheckInterval = 7500;
    private boolean persistence = true;
    /**
     * In milliseconds: 300000 is 5 minutes.
     */
    private int gpeExecutionTimeout = 300000;

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public int getMisfireThreshold() {
        return misfireThreshold;
    }

    public void setMisfireThreshold(int misfireThreshold) {
        this.misfireThreshold = misfireThreshold;
    }

    public int getClusterCheckInterval() {
        return clusterCheckInterval;
    }

    public void setClusterCheckInterval(int clusterCheckInterval) {
        this.clusterCheckInterval = clusterCheckInterval;
    }

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public int getGpeExecutionTimeout() {
        return gpeExecutionTimeout;
    }

    public void setGpeExecutionTimeout(int gpeExecutionTimeout) {
        this.gpeExecutionTimeout = gpeExecutionTimeout;
    }
}
