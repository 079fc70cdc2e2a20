package com.telbetix.kokos.sdk.model.dto;

import com.telbetix.kokos.sdk.model.Registry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry as it travels in an execution context payload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistryDTO {

    @JsonProperty("handlers")
    private Map<String, String> handlers = new HashMap<>();

    @JsonProperty("services")
    private Map<String, String> services = new HashMap<>();

    @JsonProperty("aliases")
    private Map<String, String> aliases = new HashMap<>();

    @JsonProperty("authorizations")
    private Map<String, String> authorizations = new HashMap<>();

    @JsonProperty("entities")
    private Map<String, String> entities = new HashMap<>();

    @JsonProperty("rpgProgramsAliases")
    private Map<String, String> rpgProgramsAliases = new HashMap<>();

    @JsonProperty("defaultHandler")
    private String defaultHandler;

    public Map<String, String> getHandlers() {
        return handlers;
    }

    public void setHandlers(Map<String, String> handlers) {
        this.handlers = handlers;
    }

    public Map<String, String> getServices() {
        return services;
    }

    public void setServices(Map<String, String> services) {
        this.services = services;
    }

    public Map<String, String> getAliases() {
        return aliases;
    }

    public void setAliases(Map<String, String> aliases) {
        this.aliases = aliases;
    }

    public Map<String, String> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(Map<String, String> authorizations) {
        this.authorizations = authorizations;
    }

    public Map<String, String> getEntities() {
        return entities;
    }

    public Map<String, String> getRpgProgramsAliases() {
        return rpgProgramsAliases;
    }

    public void setRpgProgramsAliases(Map<String, String> rpgProgramsAliases) {
        this.rpgProgramsAliases = rpgProgramsAliases;
    }

    public String getDefaultHandler() {
        return defaultHandler;
    }

    public void setDefaultHandler(String defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public RegistryDTO() {
    }

    public RegistryDTO(Registry registry) {
        this.handlers = registry.getHandlers();
        this.services = registry.getServices();
        this.aliases = registry.getAliases();
        this.authorizations = registry.getAuthorizations();
        this.entities = registry.getEntities();
        this.rpgProgramsAliases = registry.getRpgProgramsAliases();
        this.defaultHandler = registry.getDefaultHandler();
    }
}
