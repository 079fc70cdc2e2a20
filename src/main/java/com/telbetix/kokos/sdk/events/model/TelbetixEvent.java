/*
 * An event whose payload is a flat string map. KokosListener.fireEvent writes it to JSON, and the
 * Jackson creator reads it back.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixEvent extends BaseEvent{

    private Map<String, String> dataTable;

    /**
     * Jackson uses this constructor for source, timestamp and dataTable, so the stored timestamp
     * is kept.
     */
    @JsonCreator
    public TelbetixEvent(
            @JsonProperty("source") String source,
            @JsonProperty("timestamp") Long timestamp,
            @JsonProperty("dataTable") Map<String, String> dataTable
    ){
        super(source, timestamp);
        this.dataTable = dataTable;
    }

    public Map<String, String> getDataTable() {
        return dataTable;
    }

    public void setDataTable(Map<String, String> dataTable) {
        this.dataTable = dataTable;
    }

    @Override
    public String toString() {
        // Example: source "s", timestamp 5 and an empty map print as { source='s', timestamp='5',
        // dataTable='{}'}.
        return "{ " +
                "source='" + this.getSource() + '\'' +
                ", timestamp='" + this.getTimestamp() + '\'' +
                ", dataTable='" + this.getDataTable() + '\'' +
                '}';
    }
}
