package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "pool" section of a relational data source: the size and timings of its connection pool.
 */
public class DataSourcePoolConfig {

    @JsonProperty("maximumPoolSize")
    private int maximumPoolSize = 10;

    @JsonProperty("minimumIdle")
    private int minimumIdle = 2;

    @JsonProperty("connectionTimeoutMs")
    private long connectionTimeoutMs = 30_000;

    @JsonProperty("idleTimeoutMs")
    private long idleTimeoutMs = 600_000;

    @JsonProperty("maxLifetimeMs")
    private long maxLifetimeMs = 1_800_000;

    @JsonProperty("connectionTestQuery")
    private String connectionTestQuery;

    @JsonProperty("keepaliveTimeMs")
    private long keepaliveTimeMs = 0;

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public int getMinimumIdle() {
        return minimumIdle;
    }

    public long getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public long getIdleTimeoutMs() {
        return idleTimeoutMs;
    }

    public long getMaxLifetimeMs() {
        return maxLifetimeMs;
    }

    public String getConnectionTestQuery() {
        return connectionTestQuery;
    }

    public long getKeepaliveTimeMs() {
        return keepaliveTimeMs;
    }
}
