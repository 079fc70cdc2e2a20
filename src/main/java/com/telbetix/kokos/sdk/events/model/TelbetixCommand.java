/*
 * A TelbetixEvent that also names an environment; its constructor and toString mirror the
 * parent's, with environment added.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixCommand extends TelbetixEvent{

    private String environment;

    /**
     * Jackson uses this constructor, matching the four JSON property names; unknown properties are
     * skipped.
     */
    @JsonCreator
    public TelbetixCommand(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("environment") String environment,
            @JsonProperty("dataTable") Map<String, String> dataTable
    ) {
        super(source, timestamp, dataTable);
        this.environment = environment;
    }

    public String getEnvironment() { return environment;  }

    public void setEnvironment(String environment) {  this.environment = environment; }

    @Override
    public String toString() {
        // Every value is quoted, the timestamp too: source "s", timestamp 5 and environment "e"
        // print as { environment='e', source='s', timestamp='5', dataTable='…'}.
        return "{ " +
                "environment='" + this.getEnvironment() + '\'' +
                ", source='" + this.getSource() + '\'' +
                ", timestamp='" + this.getTimestamp() + '\'' +
                ", dataTable='" + this.getDataTable() + '\'' +
                '}';
    }
}
