/*
 * Binds one entry of the apps map in apps.yaml, ignoring unknown keys. The list fields start
 * empty, while rpgle, navigation, authentication, otherConfigs and description stay null when
 * their keys are absent. AppsConfigurationManager copies these values into an App.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Rpgle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties (ignoreUnknown = true)
public class AppConfiguration {

    // Names of entries in the top-level libs map, looked up in this order by the manager. A name
    // not declared there is still kept, with a null library.
    @JsonProperty ("libs")
    private List<String> libs = new ArrayList<>();

    @JsonProperty ("description")
    private String description;

    @JsonProperty ("develop")
    private boolean develop = false;

    // The manager copies this to the App without filtering or checking it.
    @JsonProperty ("serviceWhitelist")
    private List<String> serviceWhitelist = new ArrayList<>();
    
    @JsonProperty ("publicServices")
    private List<String> publicServices = new ArrayList<>();

    @JsonProperty ("rpgle")
    private Rpgle rpgle;

    // When this is null the manager builds no AppNavigation, so the navigation defaults of true
    // apply only when the key is present.
    @JsonProperty ("navigation")
    private AppNavigationConfiguration navigation;

    // When this is null the manager sets no authentication on the App.
    @JsonProperty ("authentication")
    private AppAuthenticationConfiguration authentication;

    // Free-form string pairs passed to App.setOtherConfigs as read; null when the key is absent.
    @JsonProperty ("otherConfigs")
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

    /**
     * Return the Navigation Configuration
     * 
     * @return
     */
    public AppNavigationConfiguration getNavigation() {
        return navigation;
    }

    /**
     * Set the Navigation Configuration
     * 
     * @param navigation
     */
    public void setNavigation(AppNavigationConfiguration navigation) {
        this.navigation = navigation;
    }
    
    /**
     * Set the Authentication Configuration
     * 
     * @param authentication
     */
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
