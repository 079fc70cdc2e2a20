/*
 * Root object of dispatcher.yaml; each field is bound to the YAML key named in its annotation.
 * Auth and server sections and the remote service names default to non-null values, while oauth
 * and oidc stay null unless the file provides them.
 */
package com.telbetix.kokos.dispatcher.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.configuration.ServerConfiguration;

public class DispatcherConfiguration {
    @JsonProperty("auth")
    private AuthConfiguration auth = new AuthConfiguration();

    @JsonProperty("server")
    private ServerConfiguration server = new ServerConfiguration();

    /**
     * Remote names are plain defaults that a value in the YAML file overrides.
     */
    @JsonProperty("damRemote")
    private String damRemote = "dam-svc";
    @JsonProperty("fileserviceRemote")
    private String fileserviceRemote = "me-java-fileservice";

    /**
     * Null unless configured; startup skips every OAuth step in that case.
     */
    @JsonProperty("oauth")
    private OAuthConfiguration oauth;

    @JsonProperty("mcpServerRemote")
    private String mcpServerRemote = "me-java-mcp-server";



    public AuthConfiguration getAuth() {
        return auth;
    }

    public void setAuth(AuthConfiguration auth) {
        this.auth = auth;
    }

    public ServerConfiguration getServer() {
        return server;
    }

    public void setServer(ServerConfiguration server) {
        this.server = server;
    }

    public String getDamRemote() {
        return damRemote;
    }

    public void setDamRemote(String damRemote) {
        this.damRemote = damRemote;
    }

    public String getFileserviceRemote() {
        return fileserviceRemote;
    }

    public void setFileserviceRemote(String fileserviceRemote) {
        this.fileserviceRemote = fileserviceRemote;
    }

    public OAuthConfiguration getOauth() {
        return oauth;
    }

    public void setOauth(OAuthConfiguration oauth) {
        this.oauth = oauth;
    }


    public String getMcpServerRemote() {
        return mcpServerRemote;
    }

    public void setMcpServerRemote(String mcpServerRemote) {
        this.mcpServerRemote = mcpServerRemote;
    }

    /**
     * Null unless configured; startup applies OIDC settings only when this section is present and
     * has a discovery URL.
     */
    @JsonProperty("oidc")
    private OidcConfiguration oidc;

    public OidcConfiguration getOidc() {
        return oidc;
    }

    public void setOidc(OidcConfiguration oidc) {
        this.oidc = oidc;
    }
}
