package com.telbetix.kokos.sdk.db;

import org.hsqldb.Server;

/** It provides a configurable utility for starting a local in-memory database. */
public class InMemoryDB extends Server {

    /**
     * The lazy creation is unsynchronized, so concurrent first calls may each build a separate
     * server.
     */
    private static InMemoryDB instance = null;
    private boolean running = false;

    private InMemoryDB() {}

    /**
     * Returns the shared in-memory DB instance, creating it on first use.
     *
     * @return an instance of an in-memory DB
     */
    public static InMemoryDB getInstance() {
        if (instance == null) {
            instance = new InMemoryDB();
        }
        return instance;
    }

    /**
     * Starts the in-memory DB; it does not wait server is ready to answer to connections.
     *
     * @param databaseName logical database name
     */
    public void startDB(String databaseName) {
        // A second call while running is ignored, so the name given on the first call stays in
        // effect until stopDB.
        if (!running) {
            setDatabaseName(0, databaseName);
            // The "mem:" prefix keeps the database in process memory, so its contents are lost
            // when the server shuts down.
            setDatabasePath(0, "mem:" + databaseName);
            running = true;
            start();
        }
    }

    /** Stops the instance. */
    public void stopDB() {
        if (running) {
            // The flag is cleared before stopping, so a repeat call does nothing even if stop or
            // shutdown throws.
            running = false;
            signalCloseAllServerConnections();
            stop();
            shutdown();
        }
    }

    /** @return true if the DB is running */
    public boolean isRunning() {
        return running;
    }

    /** @return true if the DB is not running */
    public boolean isNotRunning() {
        return !running;
    }
}
