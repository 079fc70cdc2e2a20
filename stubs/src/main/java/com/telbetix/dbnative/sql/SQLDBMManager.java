/* Stand-in for the RPG interpreter's native database access (not served by any registry): only what the callers use. */
package com.telbetix.dbnative.sql;

import com.telbetix.dbnative.ConnectionConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import javax.sql.DataSource;

/**
 * The access to the files (tables) of one database: one connection, taken from the database's pool
 * (or opened) when first asked for and kept, as a job keeps its open files, until the manager is closed.
 */
public class SQLDBMManager implements AutoCloseable {
    private final ConnectionConfig connectionConfig;
    private final DataSource dataSource;
    private Connection connection;

    public SQLDBMManager(ConnectionConfig connectionConfig, DataSource dataSource) {
        this.connectionConfig = connectionConfig;
        this.dataSource = dataSource;
    }

    /** A manager that connects through the driver manager, with no pool. */
    public SQLDBMManager(ConnectionConfig connectionConfig) {
        this(connectionConfig, null);
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = dataSource != null ? dataSource.getConnection()
                    : DriverManager.getConnection(connectionConfig.getUrl(), connectionConfig.getUser(), connectionConfig.getPassword());
        }
        return connection;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
