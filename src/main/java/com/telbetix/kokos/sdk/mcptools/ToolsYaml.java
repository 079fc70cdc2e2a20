/*
 * Collects every top-level YAML key as a capability through Jackson's any-setter, in a
 * LinkedHashMap so the capabilities keep their file order.
 */
package com.telbetix.kokos.sdk.mcptools;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToolsYaml {
    private final Map<String, Map<String, ToolYaml>> capabilities = new LinkedHashMap<>();

    @JsonAnySetter
    public void setCapability(String key, Map<String, ToolYaml> value) {
        this.capabilities.put(key, value);
    }

    public Map<String, Map<String, ToolYaml>> getCapabilities() {
        // Returns the live internal map rather than a copy.
        return capabilities;
    }
}
