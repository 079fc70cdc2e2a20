package com.telbetix.kokos.sdk.model.registry;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class Registry {

    @JsonProperty("handlers")
    private Map<String, Handler> handlers;

    @JsonProperty("services")
    private ProgramRegistry services;

    @JsonProperty("programs")
    private ProgramRegistry programs;

    /**
     * All three sections start empty so lookups on a new registry fall back to the default
     * handler.
     */
    public Registry() {
        this.handlers = new HashMap<>();
        this.services = new ProgramRegistry();
        this.programs = new ProgramRegistry();
    }

    public Map<String, Handler> getHandlers() {
        return handlers;
    }

    public void setHandlers(Map<String, Handler> handlers) {
        this.handlers = handlers;
    }

    public ProgramRegistry getServices() {
        return services;
    }

    public void setServices(ProgramRegistry services) {
        this.services = services;
    }

    public ProgramRegistry getPrograms() {
        return programs;
    }

    public void setPrograms(ProgramRegistry programs) {
        this.programs = programs;
    }

    /**
     * Retrieve the program associated to the service name passed in.<br>
     * The name is first looked up as an alias (full name), then as a short name;
     * if neither is registered, a program with the default handler is returned.
     */
    public Program getService(String name) {
        Program service = null;
        String serviceName = services.getAliases().get(name);
        if ( serviceName != null ) {  // if ALIAS (FULLNAME) has the entry, take it
            service = services.getNames().get(serviceName);
            if ( service != null ) {
                // The stored Program instance itself is changed, so the alias and name stay set on
                // the registry entry for later callers.
                service.setAlias(name);
                service.setName(serviceName);
            }
        }
        // Also reached when an alias maps to a name that has no registered program.
        if ( service == null ) { // if ALIAS has not the entry, take NAME (SHORTNAME)
            service = services.getNames().get(name);
            if ( service == null) { // takes default handler
                // An unknown name gets a new Program on each call, bound to the default handler;
                // its alias stays unset, unlike in getProgram.
                service = new Program();
                service.setHandler("me-java-rpgle-std");
            }
            // On a registered program this overwrites the stored name with the lookup key.
            service.setName(name);
        }
        return service;
    }

    /**
     * Retrieve the program from the registry, or a program with the default handler if not registered
     */
    public Program getProgram(String name) {
        Program program = null;
        program = programs.getNames().get(name);
        // An unregistered name gets a new default program with alias and name equal to it; a
        // registered one is returned unchanged.
        if ( program == null) {
            program = new Program();
            program.setAlias(name);
            program.setName(name);
            program.setHandler("me-java-rpgle-std");
        }
        return program;
    }

}
