/*
 * Jackson binding target for one registry.yaml file, also used by ProgramRegistryManager as the
 * accumulator that all files are merged into. Each section starts as an empty container, so a file
 * that omits a section still maps, and unknown top-level keys are ignored.
 */
package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the mapping structure for the 'registry.yaml' file.
 * It provides definitions for handlers, services (programs), entities and RPG program aliases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistryYaml {

    /**
     * Maps each handler key to its definition; the entry flagged as default becomes the registry's
     * default handler.
     */
    @JsonProperty("handlers")
    private Map<String, HandlerYaml> handlers = new HashMap<>();

    @JsonProperty("services")
    private ProgramRegistryYaml services = new ProgramRegistryYaml();

    @JsonProperty("entities")
    private Map<String, EntityYaml> entities = new HashMap<>();

    /**
     * Only the aliases of this section are copied into the registry.
     */
    @JsonProperty("rpgPrograms")
    private RpgProgramsRegistryYaml rpgPrograms = new RpgProgramsRegistryYaml();

    public Map<String, HandlerYaml> getHandlers() {
        return handlers;
    }

    public void setHandlers(Map<String, HandlerYaml> handlers) {
        this.handlers = handlers;
    }

    public ProgramRegistryYaml getServices() {
        return services;
    }

    public void setServices(ProgramRegistryYaml services) {
        this.services = services;
    }

    public Map<String, EntityYaml> getEntities() {
        return entities;
    }

    public void setEntities(Map<String, EntityYaml> entities) {
        this.entities = entities;
    }

    public RpgProgramsRegistryYaml getRpgPrograms() {
        return rpgPrograms;
    }

    public void setRpgPrograms(RpgProgramsRegistryYaml rpgPrograms) {
        this.rpgPrograms = rpgPrograms;
    }
}
