package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The services section of registry.yaml: each service's handler and authorization service, and
 * aliases from other names to services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgramRegistryYaml {

    /**
     * A service entry: the handler that serves it and the service that authorizes its calls.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProgramYaml {

        @JsonProperty("handler")
        private String handler;

        @JsonProperty("authorization")
        private String authorization;

        public String getHandler() {
            return handler;
        }

        public String getAuthorization() {
            return authorization;
        }
    }

    /**
     * Both maps start empty, so a file without names or aliases gives empty maps. The getters
     * return these live maps, not copies.
     */
    @JsonProperty("names")
    private Map<String, ProgramYaml> names = new HashMap<>();

    /**
     * Keys are other names, and values are service names, expected to be keys of names.
     */
    @JsonProperty("aliases")
    private Map<String, String> aliases = new HashMap<>();

    public Map<String, ProgramYaml> getNames() {
        return names;
    }

    public Map<String, String> getAliases() {
        return aliases;
    }
}
