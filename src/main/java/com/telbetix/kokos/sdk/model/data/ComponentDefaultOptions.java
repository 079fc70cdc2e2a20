/*
 * Wraps a string-to-string map that Jackson binds to the JSON key default, a word Java does not
 * allow as a field name.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ComponentDefaultOptions {

    @JsonProperty("default")
    private Map<String, String> dft;


    public Map<String, String> getDft() {
        return dft;
    }

    public void setDft(Map<String, String> dft) {
        this.dft = dft;
    }
}
