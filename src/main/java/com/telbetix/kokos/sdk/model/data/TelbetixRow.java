/*
 * One row of data: cells keyed by field name, read from and written to JSON under the key fields,
 * with unknown keys ignored.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents a TelbetixRow object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixRow {

    /**
     * Starts as an empty insertion-ordered map, so cells added through the getter keep the order
     * they were put in.
     */
    @JsonProperty("fields")
    private Map<String, TelbetixCell> fields = new LinkedHashMap<>();

    public Map<String, TelbetixCell> getFields() {
        return fields;
    }

    public void setFields(Map<String, TelbetixCell> fields) {
        this.fields = fields;
    }
}
