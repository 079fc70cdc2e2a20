/*
 * Holds an environment in a form Jackson can read and write: a develop flag, named configs, named
 * source libraries and a registry, each under its JSON property name. The no-argument constructor
 * plus the setters serve deserialization, and the other constructor builds the same shape from an
 * Environment. Every field starts non-null, so a JSON document that leaves a property out still
 * yields empty maps, false and a default RegistryDTO.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Environment;

import java.util.LinkedHashMap;

/**
 * Properties in the JSON that have no matching field are skipped instead of making deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentDTO {

    @JsonProperty("develop")
    private boolean develop = false;

    @JsonProperty("configs")
    private LinkedHashMap<String, ConfigDTO> configs = new LinkedHashMap<>();

    @JsonProperty("libraries")
    private LinkedHashMap<String, SourceLibraryDTO> libraries = new LinkedHashMap<>();

    @JsonProperty("registry")
    private RegistryDTO registry = new RegistryDTO();

    public EnvironmentDTO() {
    }

    /**
     * A null env throws NullPointerException on the first call.
     */
    public EnvironmentDTO(Environment env) {
        this.develop = env.getDevelop();

        // Each entry is wrapped in its own ConfigDTO under the same key, and the LinkedHashMap
        // keeps the order in which the source map iterates.
        env.getConfigs().forEach((k, v) -> this.configs.put(k, new ConfigDTO(v)));

        env.getLibraries().forEach((k, v) -> this.libraries.put(k, new SourceLibraryDTO(v)));

        // Replaces the default RegistryDTO set at the field, so the registry always comes from
        // env.
        this.registry = new RegistryDTO(env.getRegistry());
    }

    public boolean getDevelop() {
        return this.develop;
    }

    public void setDevelop(boolean develop) {
        this.develop = develop;
    }

    public LinkedHashMap<String, SourceLibraryDTO> getLibraries() {
        return libraries;
    }

    public void setLibraries(LinkedHashMap<String, SourceLibraryDTO> libraries) {
        this.libraries = libraries;
    }

    public LinkedHashMap<String, ConfigDTO> getConfigs() {
        return configs;
    }

    public void setConfigs(LinkedHashMap<String, ConfigDTO> configs) {
        this.configs = configs;
    }

    public RegistryDTO getRegistry() {
        return registry;
    }

    public void setRegistry(RegistryDTO registry) {
        this.registry = registry;
    }

}
