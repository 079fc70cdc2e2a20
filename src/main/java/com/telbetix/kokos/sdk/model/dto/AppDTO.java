/*
 * Maps an application settings JSON object to a development flag, RPGLE settings, named source
 * libraries and a registry. Each field starts with a non-null default, so a JSON object that lacks
 * a key still leaves a usable nested object, and the getters hand back the live objects rather
 * than copies.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDTO {

    @JsonProperty("develop")
    private boolean develop = false;

    @JsonProperty("rpgle")
    private RpgleDTO rpgle = new RpgleDTO();

    /**
     * Declared as LinkedHashMap so the libraries keep the order in which they were put in.
     */
    @JsonProperty("libraries")
    private LinkedHashMap<String, SourceLibraryDTO> libraries = new LinkedHashMap<>();

    @JsonProperty("registry")
    private RegistryDTO registry = new RegistryDTO();

    public boolean getDevelop() {
        return develop;
    }

    public void setDevelop(boolean develop) {
        this.develop = develop;
    }

    public RpgleDTO getRpgle() {
        return rpgle;
    }

    public void setRpgle(RpgleDTO rpgle) {
        this.rpgle = rpgle;
    }

    public LinkedHashMap<String, SourceLibraryDTO> getLibraries() {
        return libraries;
    }

    public void setLibraries(LinkedHashMap<String, SourceLibraryDTO> libraries) {
        this.libraries = libraries;
    }

    public RegistryDTO getRegistry() {
        return registry;
    }

    public void setRegistry(RegistryDTO registry) {
        this.registry = registry;
    }
}
