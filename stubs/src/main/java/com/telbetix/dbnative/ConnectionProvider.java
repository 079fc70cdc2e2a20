/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

import java.util.Map;

/**
 * The database connections of the native file access, by scope (an app): the pools the scope's
 * configuration opened, and the scope the calling thread works in.
 */
public final class ConnectionProvider {
    public static final ConnectionProvider INSTANCE = new ConnectionProvider();
    private final ThreadLocal<String> scope = new ThreadLocal<>();
    private volatile Map<String, DBNativeAccessConfig> configs;

    private ConnectionProvider() {
    }

    public boolean isConfigured() {
        return configs != null;
    }

    public void configure(Map<String, DBNativeAccessConfig> configs) {
        this.configs = configs;
    }

    /** Runs the action in the scope; file access during it uses the scope's connections. */
    public void withScope(String scopeName, ScopedAction action) throws Exception {
        String previous = scope.get();
        scope.set(scopeName);
        try {
            action.run();
        } finally {
            scope.set(previous);
        }
    }

    /** The scope of the calling thread, or null outside withScope. */
    public String getScope() {
        return scope.get();
    }

    @FunctionalInterface
    public interface ScopedAction {
        void run() throws Exception;
    }
}
