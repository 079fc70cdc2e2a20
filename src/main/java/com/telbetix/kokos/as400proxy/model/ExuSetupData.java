/*
 * Holds each field's settings keyed by field id in a LinkedHashMap, so iterating the fields
 * returns them in the order they were put in.
 */
package com.telbetix.kokos.as400proxy.model;

import java.util.LinkedHashMap;

public class ExuSetupData {
    private LinkedHashMap<String, ExuSetupFieldData> fields = new LinkedHashMap<>();

    public ExuSetupData() {
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map are seen
     * here.
     */
    public ExuSetupData(LinkedHashMap<String, ExuSetupFieldData> fields) {
        this.fields = fields;
    }

    public LinkedHashMap<String, ExuSetupFieldData> getFields() {
        return fields;
    }

    public void setFields(LinkedHashMap<String, ExuSetupFieldData> oavs) {
        this.fields = oavs;
    }
}
