/*
 * Holds a sub id, empty by default, and a list of rows whose keys and values are strings.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Loa37PayloadDTO {
    private String subId = "";
    private List<Map<String, String>> dataTable;

    public Loa37PayloadDTO() {
        // Starts with one empty row. Arrays.asList makes a fixed-size list, so rows cannot be
        // added or removed until setDataTable replaces the list, though the row map itself can be
        // filled.
        Map<String, String> row = new HashMap<>();
        dataTable = Arrays.asList(row);
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public List<Map<String, String>> getDataTable() {
        return dataTable;
    }

    public void setDataTable(List<Map<String, String>> dataTable) {
        this.dataTable = dataTable;
    }
}
