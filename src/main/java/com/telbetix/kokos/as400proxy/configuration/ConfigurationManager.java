package com.telbetix.kokos.as400proxy.configuration;

import com.telbetix.as400.connector.ConnectionManager;
import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.connector.conf.Credentials;
import com.telbetix.as400.connector.conf.SSLConfig;
import com.telbetix.as400.telbetix.connector.SSLStatus;
import com.telbetix.kokos.me.configuration.TelbetixConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

/**
 * The proxy's host settings, those of the connector (A4P_SERVER, A4P_USER, A4P_PASSWORD, A4P_ENV:
 * see TelbetixConfiguration), and its connection manager, made on first use; while the host cannot
 * be reached each use tries again.
 */
public class ConfigurationManager {

    /** The host's CCSID when the connector names none (CCSID 37). */
    private static final int DEFAULT_CCSID = 37;
    /** How long (seconds) an answer is waited for: as long as the connector's queue wait. */
    private static final int DATAQ_TIMEOUT = 30 * 60;
    /** jt400's own pool defaults: one hour of inactivity, a cleanup every five minutes. */
    private static final long MAX_INACTIVITY = 60 * 60 * 1000L;
    private static final long CLEANUP_INTERVAL = 5 * 60 * 1000L;

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();
    private final TelbetixConfiguration configuration = new TelbetixConfiguration();
    private ConnectionManager connectionManager;

    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    public synchronized ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager(
                    new Credentials(configuration.getServerName(), configuration.getUserName(), configuration.getPassword()),
                    new SSLConfig(configuration.getSslStatus() == SSLStatus.SSL_ENABLED, null),
                    new AS400ConnectionPoolConfiguration(configuration.getMinIdle(), configuration.getMaxTotal(), MAX_INACTIVITY,
                            CLEANUP_INTERVAL));
        }
        return connectionManager;
    }

    public ServiceUserCredentials getServiceUserCredentials() {
        return new ServiceUserCredentials(configuration.getUserName(), configuration.getPassword(), configuration.getEnvironment(),
                configuration.getCCSID() != null ? configuration.getCCSID() : DEFAULT_CCSID);
    }

    public int getAs400ConnectionPoolDataqTimeout() {
        return DATAQ_TIMEOUT;
    }

    public String getMicroExecutorId() {
        return MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
    }
}
