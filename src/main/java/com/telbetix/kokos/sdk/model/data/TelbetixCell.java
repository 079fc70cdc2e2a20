/*
 * One named cell of a row, carrying an object value and a tooltip flag. It is mapped to JSON under
 * the names in its annotations, and unknown JSON keys are ignored.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixCell {

    @JsonProperty("name")
    private String name;

    @JsonProperty("telbetixObject")
    private TelbetixObject telbetixObject;

    /**
     * A primitive, so it reads false when the JSON has no tooltip key.
     */
    @JsonProperty("tooltip")
    private boolean tooltip;

    /**
     * A new cell always starts with an empty TelbetixObject, so the getter returns non-null unless
     * the setter is given null.
     */
    public TelbetixCell() {
        this.telbetixObject = new TelbetixObject();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TelbetixObject getTelbetixObject() {
        return telbetixObject;
    }

    public void setTelbetixObject(TelbetixObject telbetixObject) {
        this.telbetixObject = telbetixObject;
    }

    public boolean isTooltip() {
        return tooltip;
    }

    public void setTooltip(boolean tooltip) {
        this.tooltip = tooltip;
    }
}
