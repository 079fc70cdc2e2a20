package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;

/**
 * Settings of the TCP server: the client port, the admin port that stops the server when sent the
 * shutdown password (a negative port disables it), the accept backlog and the size of the thread
 * pool that runs the connections.
 */
public class JardisServerConfiguration extends JardisConfiguration {
    /**
     * Defaults apply until the setters run. Backlog and maxThreads have no setter in this class,
     * so they stay 50 and 20.
     */
    private int port = 9091;
    private int backlog = 50;
    /**
     * -1 leaves the admin port off. The password starts as null.
     */
    private int shutdownPort = -1;
    private String shutdownPassword;
    private int maxThreads = 20;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getBacklog() {
        return backlog;
    }

    public int getShutdownPort() {
        return shutdownPort;
    }

    public void setShutdownPort(int shutdownPort) {
        this.shutdownPort = shutdownPort;
    }

    public String getShutdownPassword() {
        return shutdownPassword;
    }

    public void setShutdownPassword(String shutdownPassword) {
        this.shutdownPassword = shutdownPassword;
    }

    public int getMaxThreads() {
        return maxThreads;
    }
}
