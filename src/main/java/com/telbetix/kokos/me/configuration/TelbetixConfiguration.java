/*
 * Supplies the connector settings. Server, user, password and environment come from the
 * A4P_SERVER, A4P_USER, A4P_PASSWORD and A4P_ENV environment variables, read on every call and
 * null when unset. Pool sizes are fixed, SSL is always disabled, and CCSID and logger are returned
 * as null.
 */
package com.telbetix.kokos.me.configuration;

import com.telbetix.as400.telbetix.connector.Configuration;
import com.telbetix.as400.telbetix.connector.Logger;
import com.telbetix.as400.telbetix.connector.SSLStatus;

public class TelbetixConfiguration implements Configuration {

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getCCSID()
     */
    @Override
    public Integer getCCSID() {
        // No CCSID is set here; null is what the connector receives.
        return null;
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getEnvironment()
     */
    @Override
    public String getEnvironment() {
        return System.getenv("A4P_ENV");
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getLogger()
     */
    @Override
    public Logger getLogger() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getMaxIdle()
     */
    @Override
    public Integer getMaxIdle() {
        // The three fixed pool sizes keep the order min idle 2 ≤ max idle 8 ≤ max total 32.
        return 8;
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getMaxTotal()
     */
    @Override
        public Integer getMaxTotal() {
                return 32;
        }

        /* (non-Javadoc)
         * @see com.telbetix.as400.telbetix.connector.Configuration#getMinIdle()
         */
        @Override
    public Integer getMinIdle() {
                return 2;
        }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getPassword()
     */
    @Override
    public String getPassword() {
        return System.getenv("A4P_PASSWORD");
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getServerName()
     */
    @Override
    public String getServerName() {
        return System.getenv("A4P_SERVER");
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getSslStatus()
     */
    @Override
    public SSLStatus getSslStatus() {
        // This is a constant rather than a value read from the environment like the connection
        // settings, so SSL is disabled in every deployment.
        return SSLStatus.SSL_DISABLED;
    }

    /* (non-Javadoc)
     * @see com.telbetix.as400.telbetix.connector.Configuration#getUserName()
     */
    @Override
    public String getUserName() {
        return System.getenv("A4P_USER");
    }

}
