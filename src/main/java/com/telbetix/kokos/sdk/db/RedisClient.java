package com.telbetix.kokos.sdk.db;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import redis.clients.jedis.Jedis;

/**
 * The type Redis client, configured from a key-value data source.
 */
public class RedisClient extends Jedis {

    private final KeyValueDatabaseDataSource ds;

    /**
     * Instantiates a new Redis client.
     *
     * @param ds the ds
     */
    public RedisClient(KeyValueDatabaseDataSource ds) {
        // The port defaults to 6379 when unset, and a non-numeric port throws
        // NumberFormatException. The same configured timeout is passed as both the connection and
        // the socket timeout.
        super(ds.getHost(),
                ds.getPort() != null ? Integer.parseInt(ds.getPort()) : 6379,
                MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall(),
                MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall());
        this.ds = ds;
    }

    /**
     * Connect and opens the database selected
     */
    @Override
    public void connect() {
        super.connect();
        // Authentication runs only when a non-blank password is set. With a non-blank user the
        // two-argument form is used, otherwise password only.
        if (ds.getPassword() != null && !ds.getPassword().isBlank()) {
            if (ds.getUser() != null && !ds.getUser().isBlank()) {
                this.auth(ds.getUser(), ds.getPassword());
            } else {
                this.auth(ds.getPassword());
            }
        }
        // The database index must be a numeric string. A null or non-numeric value throws here,
        // after the connection is already open.
        this.select(Integer.parseInt(ds.getDatabase()));
    }

}
