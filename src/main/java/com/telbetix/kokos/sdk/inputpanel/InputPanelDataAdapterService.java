package com.telbetix.kokos.sdk.inputpanel;

import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelFieldData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the field values an input panel sends back (field id to value) into input panel data.
 */
class InputPanelDataAdapterService {

    /**
     * Keeps the iteration order of the given map and copies each value unchanged, nulls included.
     * A null map throws NullPointerException.
     */
    public LinkedHashMap<String, InputPanelFieldData> mapCellsFromMap(Map<String, String> cells) {
        LinkedHashMap<String, InputPanelFieldData> fields = new LinkedHashMap<>();
        cells.forEach((name, value) -> {
            InputPanelFieldData data = new InputPanelFieldData();
            data.setValue(value);
            fields.put(name, data);
        });
        return fields;
    }
}
