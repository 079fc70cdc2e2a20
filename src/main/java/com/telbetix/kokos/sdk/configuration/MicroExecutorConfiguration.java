package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The YAML configuration of a micro executor (~/etc/kokos/&lt;id&gt;/&lt;id&gt;.yaml). A micro executor with
 * settings of its own extends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicroExecutorConfiguration {

    /**
     * A file with no server key keeps this default instance and its field defaults. Unknown keys
     * are skipped rather than failing the load.
     */
    @JsonProperty("server")
    private ServerConfiguration server = new ServerConfiguration();

    public ServerConfiguration getServer() {
        return server;
    }

    public void setServer(ServerConfiguration server) {
        this.server = server;
    }
}
