/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

import java.util.List;

public class DBNativeAccessConfig {
    private final List<ConnectionConfig> connectionsConfig;

    public DBNativeAccessConfig(List<ConnectionConfig> connectionsConfig) {
        this.connectionsConfig = connectionsConfig;
    }
}
