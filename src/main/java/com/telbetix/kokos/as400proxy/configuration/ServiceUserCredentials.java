package com.telbetix.kokos.as400proxy.configuration;

/**
 * The user the proxy signs on as for its own checks, the host environment it works in and its CCSID.
 */
public class ServiceUserCredentials {
    private final String username;
    private final String password;
    private final String as400Environment;
    private final int ccsid;

    /**
     * Immutable. The CCSID is a plain int, so it always has a value.
     */
    public ServiceUserCredentials(String username, String password, String as400Environment, int ccsid) {
        this.username = username;
        this.password = password;
        this.as400Environment = as400Environment;
        this.ccsid = ccsid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAs400Environment() {
        return as400Environment;
    }

    public int getCcsid() {
        return ccsid;
    }
}
