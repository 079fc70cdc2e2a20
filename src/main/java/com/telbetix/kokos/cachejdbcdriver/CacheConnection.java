/*
 * Wraps a backend JDBC connection so that statements made through it share one cache manager,
 * chosen from the parsed connection info. The constructor builds only the cache manager. The
 * backend connection opens lazily, the first time a statement's lambda asks for it, and is then
 * reused for the life of this object. Each createStatement and prepareStatement overload gives the
 * new statement two lambdas, the cache manager and the connection info. One lambda yields the
 * shared backend connection and the other yields a matching fresh backend statement. Most other
 * Connection methods throw UnsupportedOperationException, and close shuts the backend only if it
 * was ever opened.
 */
package com.telbetix.kokos.cachejdbcdriver;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class CacheConnection implements Connection {
    
    /**
     * Parsed URL parts: backend URL, cache mode, cache path and update mode. Every statement this
     * object creates receives the same instance.
     */
    private final CacheJdbcDriver.ConnectionInfo connectionInfo;
    /**
     * Kept so the backend can be opened later with these credentials and so memory mode can build
     * its cache key. Either may be null when the caller gave no such property.
     */
    private final String user;
    private final String password;
    
    /**
     * Null until getBackendConnection first runs. After that it holds the one backend connection
     * shared by every statement of this object.
     */
    private Connection backendConnection;
    /**
     * Built once in the constructor, so a null cache mode fails while the connection is being
     * constructed rather than at the first query.
     */
    private final CacheManager cacheManager;
    /**
     * Set once by close and never reset. checkClosed reads it before any new statement is handed
     * out.
     */
    private boolean closed = false;
    private boolean autoCommit = true;
    
    public CacheConnection(CacheJdbcDriver.ConnectionInfo connectionInfo, String user, String password) throws SQLException {
        this.connectionInfo = connectionInfo;
        this.user = user;
        this.password = password;
        // No backend connection is opened here, so a bad backend URL or bad credentials show up
        // only when a statement first needs the backend.
        this.cacheManager = createCacheManager();
    }
    
    /**
     * Double-checked creation. The unsynchronized null test skips the lock once the connection
     * exists. The second test inside the lock stops two threads that both saw null from opening
     * two backend connections.
     */
    private Connection getBackendConnection() throws SQLException {
        if (backendConnection == null) {
            synchronized (this) {
                if (backendConnection == null) {
                    backendConnection = createBackendConnection();
                }
            }
        }
        return backendConnection;
    }

    /**
     * Uses the stored credentials only when both user and password are non-null. If only one of
     * them is given, the URL is used alone.
     */
    private Connection createBackendConnection() throws SQLException {
        String backendUrl = connectionInfo.getBackendConnectionString();

        if (user != null && password != null) {
            try {
                return DriverManager.getConnection(backendUrl, user, password);
            } catch (SQLException e) {
                // A rejection reported as vendor code 28000 or SQLState 28000 is retried once with
                // the URL alone, so a URL that carries its own credentials, or a backend that
                // needs none, can still connect. Any other failure, or a failure of the retry,
                // propagates to the caller.
                if (e.getErrorCode() == 28000 || "28000".equals(e.getSQLState())) {
                    return DriverManager.getConnection(backendUrl);
                }
                throw e;
            }
        } else {
            return DriverManager.getConnection(backendUrl);
        }
    }

    /**
     * Memory mode keys the cache on backend URL, user and password joined by "/", so connections
     * with the same three values produce the same key. For example, URL jdbc:h2:mem:t, user sa and
     * no password give jdbc:h2:mem:t/sa/null, because string concatenation writes null as the text
     * null. File mode passes only the cache path, so credentials play no part in it. A null mode
     * falls to the final branch and throws.
     */
    private CacheManager createCacheManager() {
        if (connectionInfo.getCacheMode() == CacheJdbcDriver.CacheMode.MEMORY) {
            String cacheKey = connectionInfo.getBackendConnectionString() + "/" + user + "/" + password;
            return new MemoryCacheManager(cacheKey);
        } else if (connectionInfo.getCacheMode() == CacheJdbcDriver.CacheMode.FILE) {
            return new FileCacheManager(connectionInfo.getCachePath());
        } else {
            throw new IllegalArgumentException("Unsupported cache mode: " + connectionInfo.getCacheMode());
        }
    }
    
    @Override
    public Statement createStatement() throws SQLException {
        checkClosed();
        // The lambdas defer getBackendConnection until the statement invokes them. Each rethrows
        // its SQLException wrapped in RuntimeException, so callers of the lambdas see an unchecked
        // exception instead of SQLException. The second lambda creates a new backend statement on
        // every call.
        return new CacheStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, () -> {
            try {
                return getBackendConnection().createStatement();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkClosed();
        // Same pattern as createStatement, but the SQL also goes to the statement and to the
        // backend prepareStatement. The backend therefore prepares it only when the second lambda
        // runs, and again on each later call.
        return new CachePreparedStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, sql, () -> {
            try {
                return getBackendConnection().prepareStatement(sql);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // This and the other unsupported methods throw the unchecked UnsupportedOperationException
        // rather than SQLException, so a caller that catches only SQLException will not catch it.
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public String nativeSQL(String sql) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Auto-commit and transactions are not exposed, so nothing in this class changes the
        // backend connection's transaction settings.
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public boolean getAutoCommit() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void commit() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void rollback() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    /**
     * A second call does nothing. The backend is closed only if getBackendConnection has created
     * it, and the cache manager is not touched.
     */
    @Override
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            if (backendConnection != null) {
                backendConnection.close();
            }
        }
    }
    
    @Override
    public boolean isClosed() throws SQLException {
        // Reports only this wrapper's flag. The backend connection's own state is not consulted.
        return closed;
    }
    
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public boolean isReadOnly() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public String getCatalog() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void clearWarnings() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkClosed();
        // Same as createStatement, except the result set type and concurrency are forwarded to the
        // backend each time the second lambda builds a statement.
        return new CacheStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, () -> {
            try {
                return getBackendConnection().createStatement(resultSetType, resultSetConcurrency);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkClosed();
        return new CachePreparedStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, sql, () -> {
            try {
                return getBackendConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public int getHoldability() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkClosed();
        // Adds holdability to the forwarded settings. The statement still receives the same shared
        // cache manager and connection info.
        return new CacheStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, () -> {
            try {
                return getBackendConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkClosed();
        return new CachePreparedStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, sql, () -> {
            try {
                return getBackendConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkClosed();
        return new CachePreparedStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, sql, () -> {
            try {
                return getBackendConnection().prepareStatement(sql, autoGeneratedKeys);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        checkClosed();
        return new CachePreparedStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, sql, () -> {
            try {
                return getBackendConnection().prepareStatement(sql, columnIndexes);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkClosed();
        return new CachePreparedStatement(() -> {
            try {
                return getBackendConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, sql, () -> {
            try {
                return getBackendConnection().prepareStatement(sql, columnNames);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, cacheManager, connectionInfo);
    }
    
    @Override
    public Clob createClob() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Blob createBlob() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public NClob createNClob() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    /**
     * Unsupported like the rest, so code that probes the connection with isValid gets
     * UnsupportedOperationException rather than a boolean.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public String getClientInfo(String name) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Properties getClientInfo() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setSchema(String schema) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public String getSchema() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void abort(Executor executor) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    /**
     * The backend connection is not exposed through unwrap. Within this class it is reached only
     * through getBackendConnection and the statement lambdas.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    /**
     * Called by each statement factory before it builds anything. The unsupported methods do not
     * call it, because they throw whatever the state.
     */
    private void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException("Connection is closed");
        }
    }
}
