package com.telbetix.kokos.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

/**
 * The YAML configuration of a micro executor that runs batch FUNs: the server settings and a
 * {@code batch} section (absent: no scheduler). The loaded configuration is kept as the instance
 * the batch classes read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KokosConfiguration extends MicroExecutorConfiguration {

    /**
     * Until init is called, this default has no batch section, so no scheduler.
     */
    private static KokosConfiguration instance = new KokosConfiguration();

    @JsonProperty("batch")
    private BatchConfiguration batch;

    public static KokosConfiguration getInstance() {
        return instance;
    }

    public static void init(KokosConfiguration configuration) {
        // Replaces the instance for all later getInstance calls; earlier callers keep the old one.
        instance = configuration;
    }

    /**
     * Null when the YAML has no batch section.
     */
    public BatchConfiguration getBatch() {
        return batch;
    }

    public void setBatch(BatchConfiguration batch) {
        this.batch = batch;
    }
}
