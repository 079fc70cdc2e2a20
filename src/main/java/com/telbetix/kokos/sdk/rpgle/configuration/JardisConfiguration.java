package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "jardis" section of the ME's YAML: whether the RPG language server and debug adapter
 * starts with the ME, on which ports, and the line that stops it on the admin port.
 */
public class JardisConfiguration {

    /**
     * Off by default, so Jardis starts only when the YAML sets it.
     */
    @JsonProperty("enabled")
    private boolean enabled = false;

    /**
     * These defaults apply when the YAML omits the key: 9091 for the server and 9092 for shutdown.
     */
    @JsonProperty("port")
    private int port = 9091;

    @JsonProperty("shutdownPort")
    private int shutdownPort = 9092;

    @JsonProperty("shutdownPassword")
    private String shutdownPassword = "";

    public boolean isEnabled() {
        return enabled;
    }

    public int getPort() {
        return port;
    }

    public int getShutdownPort() {
        return shutdownPort;
    }

    public String getShutdownPassword() {
        return shutdownPassword;
    }
}
