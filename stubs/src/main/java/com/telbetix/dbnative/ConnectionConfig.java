/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative;

import java.util.Map;

/** The database that holds a file (fileName "*" for every file), and how to reach it. */
public class ConnectionConfig {
    private final String fileName;
    private final String url;
    private final String user;
    private final String password;
    private final String driver;
    private final String impl;
    private final Map<String, String> properties;
    private final PoolConfig poolConfig;

    public ConnectionConfig(String fileName, String url, String user, String password, String driver, String impl,
                            Map<String, String> properties, PoolConfig poolConfig) {
        this.fileName = fileName;
        this.url = url;
        this.user = user;
        this.password = password;
        this.driver = driver;
        this.impl = impl;
        this.properties = properties;
        this.poolConfig = poolConfig;
    }

    public ConnectionConfig(String fileName, String url, String user, String password, String driver, String impl,
                            Map<String, String> properties) {
        this(fileName, url, user, password, driver, impl, properties, null);
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDriver() {
        return driver;
    }

    public String getImpl() {
        return impl;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;
    }
}
