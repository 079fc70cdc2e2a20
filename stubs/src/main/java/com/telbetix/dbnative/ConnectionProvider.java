/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

import com.telbetix.dbnative.sql.SQLDBMManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.sql.DataSource;

/**
 * The database connections of the native file access, by scope (an app): the pools the scope's
 * configuration opened, and the scope the calling thread works in.
 */
public final class ConnectionProvider {
    public static final ConnectionProvider INSTANCE = new ConnectionProvider();
    private final ThreadLocal<String> scope = new ThreadLocal<>();
    private volatile Map<String, DBNativeAccessConfig> configs;
    private volatile Function<ConnectionConfig, DataSource> pools = config -> null;
    private final ThreadLocal<List<SQLDBMManager>> managers = new ThreadLocal<>();

    private ConnectionProvider() {
    }

    public boolean isConfigured() {
        return configs != null;
    }

    /** The scopes' configurations, with the pools that serve each connection configuration. */
    public void configure(Map<String, DBNativeAccessConfig> configs, Function<ConnectionConfig, DataSource> pools) {
        this.pools = pools;
        this.configs = configs;
    }

    /**
     * Runs the action in the scope; file access during it uses the scope's connections, and the
     * managers handed out during it are closed when it ends.
     */
    public void withScope(String scopeName, ScopedAction action) throws Exception {
        String previous = scope.get();
        List<SQLDBMManager> previousManagers = managers.get();
        scope.set(scopeName);
        managers.set(new ArrayList<>());
        try {
            action.run();
        } finally {
            for (SQLDBMManager manager : managers.get()) {
                manager.close();
            }
            scope.set(previous);
            managers.set(previousManagers);
        }
    }

    /**
     * The manager of the database that holds the file in the scope of the calling thread (its
     * configuration for the file, or for "*"), or null when there is none.
     */
    public SQLDBMManager currentManager(String fileName) {
        DBNativeAccessConfig config = configs == null || scope.get() == null ? null : configs.get(scope.get());
        if (config == null) {
            return null;
        }
        ConnectionConfig found = config.getConnectionsConfig().stream().filter(c -> c.getFileName().equalsIgnoreCase(fileName)).findFirst()
                .orElseGet(() -> config.getConnectionsConfig().stream().filter(c -> c.getFileName().equals("*")).findFirst().orElse(null));
        DataSource dataSource = found == null ? null : pools.apply(found);
        if (dataSource == null) {
            return null;
        }
        SQLDBMManager manager = new SQLDBMManager(found, dataSource);
        if (managers.get() != null) {
            managers.get().add(manager);
        }
        return manager;
    }

    @FunctionalInterface
    public interface ScopedAction {
        void run() throws Exception;
    }
}
