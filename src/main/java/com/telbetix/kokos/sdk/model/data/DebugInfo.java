/*
 * Timing and runtime details of one execution, read from and written to JSON. Null fields are left
 * out when writing, but executionTime_ms is a primitive long, so it is always written, as 0 when
 * never set.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DebugInfo {

	@JsonProperty("executionTime_ms")
	private long executionTime_ms;
	/**
	 * Timestamps are kept as plain strings, so their format is whatever the setter receives, and
	 * nothing here parses or checks them.
	 */
	@JsonProperty("initialTimestamp")
	private String initialTimestamp;
	@JsonProperty("finalTimestamp")
	private String finalTimestamp;
	/**
	 * Free-form name-to-value pairs, and a null map leaves the property out of the JSON.
	 */
	@JsonProperty("runtime")
	private Map<String, String> runtime;

    public DebugInfo() {
    }

    public long getExecutionTime_ms() {
        return executionTime_ms;
    }

    public void setExecutionTime_ms(long executionTime_ms) {
        this.executionTime_ms = executionTime_ms;
    }

    public String getInitialTimestamp() {
        return initialTimestamp;
    }

    public void setInitialTimestamp(String initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    public String getFinalTimestamp() {
        return finalTimestamp;
    }

    public void setFinalTimestamp(String finalTimestamp) {
        this.finalTimestamp = finalTimestamp;
    }

    public Map<String, String> getRuntime() {
        return runtime;
    }

    public void setRuntime(Map<String, String> runtime) {
        this.runtime = runtime;
    }

}
