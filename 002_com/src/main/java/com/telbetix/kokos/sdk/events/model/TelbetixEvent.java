/*
 * Event value with a source, a Long timestamp and a string-to-string data table. Jackson builds it
 * through the annotated constructor and ignores JSON properties it does not know, and setters can
 * change any field afterwards.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixEvent {
    private String source;
    private Long timestamp;
    private Map<String, String> dataTable;

    /**
     * Jackson matches the JSON properties source, timestamp and dataTable by name; by its default
     * a missing one arrives as null, so none of the three fields is guaranteed set.
     */
    @JsonCreator
    public TelbetixEvent(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("dataTable") Map<String, String> dataTable
    ) {
        this.source = source;
        this.timestamp = timestamp;
        this.dataTable = dataTable;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, String> getDataTable() {
        return dataTable;
    }

    public void setDataTable(Map<String, String> dataTable) {
        this.dataTable = dataTable;
    }

    @Override
    public String toString() {
        // Debug text in which null prints as null and the map uses its own toString, e.g. {
        // source='a', timestamp='5', dataTable='{k=v}'}.
        return "{ " +
                "source='" + getSource() + "', " +
                "timestamp='" + getTimestamp()
                + "', dataTable='" + getDataTable()
                + "\'}";
    }
}
