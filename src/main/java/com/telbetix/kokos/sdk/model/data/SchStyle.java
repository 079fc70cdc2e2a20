/*
 * Models a named page style whose value is a string-to-string map. Like the other
 * DynamicAttributeMap subclasses it keeps undeclared JSON attributes, and it omits null fields
 * when written.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A style of a page (scheda).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchStyle extends DynamicAttributeMap {

    private String name;
    /**
     * No default, so it stays null until set.
     */
    private Map<String, String> value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        this.value = value;
    }
}
