/*
 * Holds the optional oauth section of dispatcher.yaml: two lists of entries, each giving a name,
 * client id and secret. Startup copies these lists into the shared auth settings.
 */
package com.telbetix.kokos.dispatcher.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class OAuthConfiguration {

    @JsonProperty("apps")
    private List<OAuthAppConfiguration> apps;

    /**
     * Mapped the same way as apps, but stored as identity providers.
     */
    @JsonProperty("idps")
    private List<OAuthAppConfiguration> idps;

    public List<OAuthAppConfiguration> getApps() {
        return apps;
    }

    public void setApps(List<OAuthAppConfiguration> apps) {
        this.apps = apps;
    }

    public List<OAuthAppConfiguration> getIdps() {
        return idps;
    }

    public void setIdps(List<OAuthAppConfiguration> idps) {
        this.idps = idps;
    }
}
