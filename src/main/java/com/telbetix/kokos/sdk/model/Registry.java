package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.dto.RegistryDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * The merged program registry of an app: handler name to URL, service to handler, service aliases,
 * service authorizations, entity to handler, RPG program aliases and the default handler.
 */
public class Registry {

    private Map<String, String> handlers = new HashMap<>();
    private Map<String, String> services = new HashMap<>();
    private Map<String, String> aliases = new HashMap<>();
    private Map<String, String> authorizations = new HashMap<>();
    private Map<String, String> entities = new HashMap<>();
    private Map<String, String> rpgProgramsAliases = new HashMap<>();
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

    public Registry() {
    }

    /**
     * Takes the DTO's maps themselves, not copies, so a null map in the DTO stays null here.
     */
    public Registry(RegistryDTO dto) {
        this.handlers = dto.getHandlers();
        this.services = dto.getServices();
        this.aliases = dto.getAliases();
        this.authorizations = dto.getAuthorizations();
        this.entities = dto.getEntities();
        this.rpgProgramsAliases = dto.getRpgProgramsAliases();
        this.defaultHandler = dto.getDefaultHandler();
    }

    /**
     * The handler that serves a FUN: an alias is first resolved into the FUN's service; then the
     * handler of its object 1 entity, of its service, or the default handler; null when none is set.
     */
    public String resolveHandler(Fun fun) {
        // Changes the FUN itself: after this call its service is the aliased name, for the caller
        // too. An alias is resolved one step only.
        if (aliases.containsKey(fun.getService())) {
            fun.setService(aliases.get(fun.getService()));
        }
        String handler = null;
        // An OG object is looked up by its K. Any other object is looked up by T and P joined: T
        // "AB" and P "CD" give "ABCD".
        if (fun.getObj1() != null && !fun.getObj1().isEmpty()) {
            handler = entities.get("OG".equals(fun.getObj1().getT()) ? fun.getObj1().getK() : fun.getObj1().getT() + fun.getObj1().getP());
        }
        // An entity handler wins, and the service map is asked only when none was found.
        if (handler == null) {
            handler = services.get(fun.getService());
        }
        // A null or blank default is never returned; in that case a missing handler stays null.
        return handler != null || defaultHandler == null || defaultHandler.isBlank() ? handler : defaultHandler;
    }
}
