/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative.sql;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.ConnectionProvider;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.dbnative.PoolConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConnectionProviderSqlExtensionsKt {

    private ConnectionProviderSqlExtensionsKt() {
    }

    /**
     * Configures the provider with the scopes and opens one pool for each database of them (a
     * database met again, in another scope or for another file, shares its pool). Closing the
     * answer closes the pools.
     */
    public static AutoCloseable configureWithPool(ConnectionProvider provider, Map<String, DBNativeAccessConfig> scopes) {
        Map<List<Object>, HikariDataSource> pools = new LinkedHashMap<>();
        scopes.values().forEach(config -> config.getConnectionsConfig().stream().filter(c -> c.getUrl().startsWith("jdbc:")).forEach(c ->
                pools.computeIfAbsent(poolKey(c), key -> open(c))));
        provider.configure(scopes, c -> pools.get(poolKey(c)));
        return () -> new ArrayList<>(pools.values()).forEach(HikariDataSource::close);
    }

    /** Connection configurations with the same key share a pool. */
    private static List<Object> poolKey(ConnectionConfig c) {
        return Arrays.asList(c.getUrl(), c.getUser(), c.getPassword(), c.getPoolConfig());
    }

    private static HikariDataSource open(ConnectionConfig config) {
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl(config.getUrl());
        hikari.setUsername(config.getUser());
        hikari.setPassword(config.getPassword());
        if (config.getDriver() != null && !config.getDriver().isBlank()) {
            hikari.setDriverClassName(config.getDriver());
        }
        config.getProperties().forEach(hikari::addDataSourceProperty);
        PoolConfig pool = config.getPoolConfig() != null ? config.getPoolConfig() : new PoolConfig();
        hikari.setMaximumPoolSize(pool.getMaximumPoolSize());
        hikari.setMinimumIdle(pool.getMinimumIdle());
        hikari.setConnectionTimeout(pool.getConnectionTimeoutMs());
        hikari.setIdleTimeout(pool.getIdleTimeoutMs());
        hikari.setMaxLifetime(pool.getMaxLifetimeMs());
        hikari.setConnectionTestQuery(pool.getConnectionTestQuery());
        hikari.setKeepaliveTime(pool.getKeepaliveTimeMs());
        return new HikariDataSource(hikari);
    }
}
