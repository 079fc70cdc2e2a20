/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

import com.telbetix.dbnative.log.Logger;

import java.util.List;

public class DBNativeAccessConfig {
    private final List<ConnectionConfig> connectionsConfig;
    private final Logger logger;

    public DBNativeAccessConfig(List<ConnectionConfig> connectionsConfig) {
        this(connectionsConfig, null);
    }

    public DBNativeAccessConfig(List<ConnectionConfig> connectionsConfig, Logger logger) {
        this.connectionsConfig = connectionsConfig;
        this.logger = logger;
    }

    public List<ConnectionConfig> getConnectionsConfig() {
        return connectionsConfig;
    }

    public Logger getLogger() {
        return logger;
    }
}
