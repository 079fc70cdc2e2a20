/*
 * Holds the settings of one app as Jackson reads them from YAML, with each field bound to the key
 * named in its JsonProperty and unknown keys skipped. AppsConfigurationManager copies these values
 * into an App model, resolving the library keys, expanding wildcards and adding the master library
 * as it does so.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Rpgle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfiguration {
    /**
     * Keys into the libs map of AppsConfiguration, not paths. Starts empty, so an app with no
     * "libs" key ends up with only the master library the manager adds.
     */
    @JsonProperty("libs")
    private List<String> libs = new ArrayList<>();

    /**
     * False unless set; only the "standard-user" default in AppsConfiguration turns it on.
     */
    @JsonProperty("develop")
    private boolean develop = false;

    @JsonProperty("serviceWhitelist")
    private List<String> serviceWhitelist = new ArrayList<>();

    /**
     * No default, so it stays null when the key is absent and is passed on to the App as null.
     */
    @JsonProperty("rpgle")
    private Rpgle rpgle;

    @JsonProperty("navigation")
    private AppNavigationConfiguration navigation;

    @JsonProperty("authentication")
    private AppAuthenticationConfiguration authentication;

    /**
     * Left null when absent; the manager hands this map to the App unchanged.
     */
    @JsonProperty("otherConfigs")
    private Map<String, String> otherConfigs;

    public List<String> getServiceWhitelist() {
        return serviceWhitelist;
    }

    public void setServiceWhitelist(List<String> serviceWhitelist) {
        this.serviceWhitelist = serviceWhitelist;
    }

    public List<String> getLibs() {
        return libs;
    }

    public void setLibs(List<String> libs) {
        this.libs = libs;
    }

    public boolean isDevelop() {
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

    public AppNavigationConfiguration getNavigation() {
        return navigation;
    }

    public void setNavigation(AppNavigationConfiguration navigation) {
        this.navigation = navigation;
    }

    public void setAuthentication(AppAuthenticationConfiguration authentication) {
        this.authentication = authentication;
    }

    public AppAuthenticationConfiguration getAuthentication() {
        return authentication;
    }

    public Map<String, String> getOtherConfigs() {
        return otherConfigs;
    }

    public void setOtherConfigs(Map<String, String> otherConfigs) {
        this.otherConfigs = otherConfigs;
    }
}
