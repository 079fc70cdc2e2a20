/*
 * Holds one runtime environment: config folders and source libraries in insertion order, data
 * sources, a registry and a develop flag. The loader fills it key by key, and a second constructor
 * rebuilds it from a DTO by wrapping each config and library entry.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.dto.EnvironmentDTO;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Environment {

    /**
     * These three names are the keys both for the standard environments and for their config
     * entries.
     */
    public static final String STD_ENV_PROD = "standard";
    public static final String STD_ENV_TEST = "standard-test";
    public static final String STD_ENV_USER = "standard-user";

    private boolean develop = false;

    /**
     * Insertion order puts the entries an environment lists before the standard config and library
     * that the loader appends.
     */
    private LinkedHashMap<String, Config> configs = new LinkedHashMap<>();

    private LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();

    private Map<String, DataSource> dataSources = new HashMap<>();

    private Registry registry = new Registry();

    public Environment() {
    }

    /**
     * Data sources are not taken from the DTO, so they stay an empty map until set.
     */
    public Environment(EnvironmentDTO dto) {
        this.develop = dto.getDevelop();
        dto.getConfigs().forEach((k,v)->{
            this.configs.put(k,new Config(v));
        });
        dto.getLibraries().forEach((k,v)->{
            this.libraries.put(k, new SourceLibrary(v));
        });
        this.registry = new Registry(dto.getRegistry());
    }

    public LinkedHashMap<String, SourceLibrary> getLibraries() {
        return libraries;
    }

    public void setLibraries(LinkedHashMap<String, SourceLibrary> libraries) {
        this.libraries = libraries;
    }

    public LinkedHashMap<String, Config> getConfigs() {
        return configs;
    }

    public void setConfigs(LinkedHashMap<String, Config> configs) {
        this.configs = configs;
    }

    public Map<String, DataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(Map<String, DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    public boolean getDevelop() {
        return develop;
    }

    public void setDevelop(boolean develop) {
        this.develop = develop;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
