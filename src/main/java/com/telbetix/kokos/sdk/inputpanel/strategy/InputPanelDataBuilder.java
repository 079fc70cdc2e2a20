/*
 * Collects field values into an insertion-ordered map and wraps it in InputPanelData. build passes
 * the builder's own map, so every result from one builder shares it, and later withField calls
 * show up in data already built.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.LinkedHashMap;

public class InputPanelDataBuilder {

    private LinkedHashMap<String, InputPanelFieldData> fields;

    private InputPanelDataBuilder() {
        fields = new LinkedHashMap<>();
    }

    public static InputPanelDataBuilder builder() {
        return new InputPanelDataBuilder();
    }

    public InputPanelDataBuilder withField(String key, InputPanelFieldData value) {
        fields.put(key, value);
        return this;
    }

    public InputPanelDataBuilder withFields(LinkedHashMap<String, InputPanelFieldData> records) {
        fields.putAll(records);
        return this;
    }

    public InputPanelData build() {
        return new InputPanelData(fields);
    }
}
