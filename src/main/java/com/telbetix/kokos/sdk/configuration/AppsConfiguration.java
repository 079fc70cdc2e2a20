/*
 * Root of apps.yaml: the named source libraries and the apps that draw on them.
 */
package com.telbetix.kokos.sdk.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppsConfiguration {

    private Map<String, LibraryConfiguration> libs = new HashMap<>();

    private Map<String, AppConfiguration> apps = new HashMap<>();

    @Deprecated
    private Map<String, AppConfiguration> environments;

    /**
     * Seeds an app named standard with no libraries, and this is what the manager writes when
     * apps.yaml is missing. When the file has an apps key, Jackson replaces this map through
     * setApps, so standard survives only if the file lists it or omits the key.
     */
    public AppsConfiguration() {

        AppConfiguration stdEnvProd = new AppConfiguration();
        stdEnvProd.setLibs(new ArrayList<>());
        apps.put("standard", stdEnvProd);

    }

    public Map<String, LibraryConfiguration> getLibs() {
        return libs;
    }

    public void setLibs(Map<String, LibraryConfiguration> libs) {
        this.libs = libs;
    }

    public Map<String, AppConfiguration> getApps() {
        return apps;
    }

    public void setApps(Map<String, AppConfiguration> apps) {
        this.apps = apps;
    }

    @Deprecated
    public Map<String, AppConfiguration> getEnvironments() {
        return environments;
    }

    @Deprecated
    public void setEnvironments(Map<String, AppConfiguration> environments) {
        this.environments = environments;
    }

}
