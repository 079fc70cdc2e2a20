package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The rpgPrograms section of registry.yaml: aliases of RPG programs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpgProgramsRegistryYaml {

    /**
     * The map starts empty, so a section without aliases gives an empty map. getAliases returns
     * this live map.
     */
    @JsonProperty("aliases")
    private Map<String, String> aliases = new HashMap<>();

    public Map<String, String> getAliases() {
        return aliases;
    }
}
