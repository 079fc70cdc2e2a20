/*
 * Holds the connection values as final fields with fixed initial values and exposes them through
 * getters only; the class has no setters.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

/**
 * The Redis database where RedisStorage keeps the programs' symbol tables.
 */
public class SymbolTableConfiguration {

    private final String host = "localhost";
    private final int port = 6379;
    private final String user = "";
    private final String password = "";
    /**
     * Redis numbers its databases from 0, so 0 is the server's first database.
     */
    private final int db = 0;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public int getDb() {
        return db;
    }
}
