/*
 * Mutable holder for one application's settings: a description, a develop flag, nested
 * configuration objects, service name lists, libraries, data sources and a free-form string map.
 * All collections and nested objects start as empty, non-null instances while description starts
 * null, so a new App can be read without null checks until a setter stores null. Getters hand back
 * the stored instances and setters keep the passed reference, so callers share and can change the
 * live state.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class App {

    public static final String STD_ENV_USER = "standard-user";
    public static final String STD_ENV_PROD = "standard";
    public static final String STD_ENV_TEST = "standard-test";

    private String description;
    private boolean develop = false;

    private Rpgle rpgle = new Rpgle();

    private List<String> serviceWhitelist = new ArrayList<>();
    private List<String> publicServices = new ArrayList<>();

    /**
     * LinkedHashMap keeps libraries in the order they were put in, and the getter and setter use
     * the concrete type so that ordering is part of the contract.
     */
    private LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();

    /**
     * Plain HashMap, so the iteration order of data sources is not defined.
     */
    private Map<String, DataSource> dataSources = new HashMap<>();

    private Registry registry = new Registry();

    private AppNavigation navigation = new AppNavigation();

    private AppAuthentication authentication = new AppAuthentication();

    private Map<String, String> otherConfigs = new HashMap<>();

    /**
     * Returns the live list, so adding to it changes this App's whitelist directly.
     */
    public List<String> getServiceWhitelist() {
        return serviceWhitelist;
    }

    public void setServiceWhitelist(List<String> serviceWhitelist) {
        this.serviceWhitelist = serviceWhitelist;
    }

    public LinkedHashMap<String, SourceLibrary> getLibraries() {
        return libraries;
    }

    /**
     * Stores the caller's map as is; passing null makes later getLibraries calls return null.
     */
    public void setLibraries(LinkedHashMap<String, SourceLibrary> libraries) {
        this.libraries = libraries;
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

    public Rpgle getRpgle() {
        return rpgle;
    }

    public void setRpgle(Rpgle rpgle) {
        this.rpgle = rpgle;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public AppNavigation getNavigation() {
        return navigation;
    }

    public void setNavigation(AppNavigation navigation) {
        this.navigation = navigation;
    }

    public AppAuthentication getAuthentication() {
        return this.authentication;
    }

    public void setAuthentication(AppAuthentication authentication) {
        this.authentication = authentication;
    }

    public Map<String, String> getOtherConfigs() {
        return otherConfigs;
    }

    public void setOtherConfigs(Map<String, String> otherConfigs) {
        this.otherConfigs = otherConfigs;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getPublicServices() {
        return publicServices;
    }

    public void setPublicServices(List<String> publicServices) {
        this.publicServices = publicServices;
    }
}
