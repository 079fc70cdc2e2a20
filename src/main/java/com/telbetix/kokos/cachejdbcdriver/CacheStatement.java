/*
 * Stands between callers and a real JDBC statement, which the supplier creates only when it is
 * first needed. On a miss the backend rows are copied into a CachedResultSet and stored in the
 * shared CacheManager, and each cacheable query, hit or miss, is answered with that copy's
 * toResultSet. lastResultSet holds what getResultSet returns; executeQuery and execute set it and
 * getMoreResults replaces it. Tuning and metadata calls go to the backend statement, which is
 * created if needed. Batching, cursor names, unwrap and the key-returning execute variants throw
 * UnsupportedOperationException.
 */
package com.telbetix.kokos.cachejdbcdriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.function.Supplier;

/**
 * Statement wrapper: cacheable queries (see CacheManager.shouldCache) are answered from the cache,
 * keyed by their normalized text, and reach the backend only on a miss; an update first passes the
 * connection's onUpdate rule (ERR refuses it, REFRESH lets it through) and then clears the cache.
 */
public class CacheStatement implements Statement {
    /**
     * getConnection returns what this supplier gives each time; the statement holds no connection
     * of its own.
     */
    private final Supplier<Connection> connectionSupplier;
    private final Supplier<Statement> backendStatementSupplier;
    /**
     * Null until some method needs the backend. close, cancel, the warnings methods,
     * getUpdateCount and getMoreResults test for null instead of creating it.
     */
    private Statement backendStatement;
    protected final CacheManager cacheManager;
    protected final CacheJdbcDriver.ConnectionInfo connectionInfo;
    private ResultSet lastResultSet;
    /**
     * Set only by close; executeQuery, executeUpdate, execute, getResultSet and getConnection
     * check it first.
     */
    private boolean closed = false;

    public CacheStatement(Supplier<Connection> connectionSupplier, Supplier<Statement> backendStatementSupplier,
                          CacheManager cacheManager, CacheJdbcDriver.ConnectionInfo connectionInfo) {
        this.connectionSupplier = connectionSupplier;
        this.backendStatementSupplier = backendStatementSupplier;
        this.cacheManager = cacheManager;
        this.connectionInfo = connectionInfo;
    }

    /** The backend statement, created on first use only. */
    protected Statement getBackendStatement() throws SQLException {
        // Checked outside and again inside the lock, so concurrent first callers create just one
        // backend statement and later calls skip the lock.
        if (backendStatement == null) {
            synchronized (this) {
                if (backendStatement == null) {
                    backendStatement = backendStatementSupplier.get();
                }
            }
        }
        return backendStatement;
    }

    protected void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException("Statement is closed");
        }
    }

    /** Applies the onUpdate rule to a statement that changes data. */
    protected void handleUpdateOperation(String sql) throws SQLException {
        // Only ERR refuses; any other mode lets the statement run, and the caller clears the cache
        // afterwards.
        if (connectionInfo.getOnUpdateMode() == CacheJdbcDriver.OnUpdateMode.ERR) {
            throw new SQLException("Updates are not allowed on a cached connection (onUpdate=ERR): " + sql);
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        checkClosed();
        if (!cacheManager.shouldCache(sql)) {
            lastResultSet = getBackendStatement().executeQuery(sql);
            return lastResultSet;
        }
        // The normalized text is the key, so different queries that normalize to the same string
        // share one entry.
        String key = cacheManager.normalizeQuery(sql);
        CachedResultSet cached = cacheManager.getCachedResult(key);
        if (cached == null) {
            try (ResultSet resultSet = getBackendStatement().executeQuery(sql)) {
                cached = CachedResultSet.fromResultSet(resultSet);
            }
            // The result is stored only after the copy is complete, so if the backend query or the
            // copy throws, nothing is cached.
            cacheManager.cacheResult(key, cached);
        }
        lastResultSet = cached.toResultSet();
        return lastResultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        checkClosed();
        handleUpdateOperation(sql);
        int result = getBackendStatement().executeUpdate(sql);
        cacheManager.clearCache();
        return result;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        checkClosed();
        if (cacheManager.shouldCache(sql)) {
            executeQuery(sql);
            return true;
        }
        handleUpdateOperation(sql);
        boolean result = getBackendStatement().execute(sql);
        // The backend's result set is fetched only when execute reported one; an update count
        // leaves lastResultSet null.
        lastResultSet = result ? getBackendStatement().getResultSet() : null;
        cacheManager.clearCache();
        return result;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkClosed();
        return lastResultSet;
    }

    @Override
    public void close() throws SQLException {
        // The flag makes a second close do nothing, and a backend statement that was never created
        // is not created just to close it.
        if (!closed) {
            closed = true;
            if (backendStatement != null) {
                backendStatement.close();
            }
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkClosed();
        return connectionSupplier.get();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // -1 is the JDBC value for "no update count", returned here when the backend was never
        // created.
        return backendStatement == null ? -1 : backendStatement.getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // The current result is cleared first, so a cached result set is dropped even when the
        // backend has no more results; a backend that was never created means no more results.
        lastResultSet = null;
        if (backendStatement == null) {
            return false;
        }
        boolean result = backendStatement.getMoreResults();
        lastResultSet = result ? backendStatement.getResultSet() : null;
        return result;
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        // From here on, the pass-through getters and setters create the backend statement on first
        // call, so using one before any query still builds it.
        return getBackendStatement().getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        getBackendStatement().setMaxFieldSize(max);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return getBackendStatement().getMaxRows();
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        getBackendStatement().setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        getBackendStatement().setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return getBackendStatement().getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        getBackendStatement().setQueryTimeout(seconds);
    }

    @Override
    public void cancel() throws SQLException {
        // With no backend statement nothing is running, so there is nothing to cancel.
        if (backendStatement != null) {
            backendStatement.cancel();
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // null here means no warnings, since no backend statement has run.
        return backendStatement == null ? null : backendStatement.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        if (backendStatement != null) {
            backendStatement.clearWarnings();
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        // The exception is unchecked, so it passes through catch blocks written for SQLException;
        // the other unsupported methods below behave the same way.
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        getBackendStatement().setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return getBackendStatement().getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        getBackendStatement().setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return getBackendStatement().getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return getBackendStatement().getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return getBackendStatement().getResultSetType();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // addBatch, clearBatch and executeBatch all throw, so updates reach the backend only
        // through executeUpdate and execute.
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // The current argument is ignored and the no-argument form runs.
        return getMoreResults();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return getBackendStatement().getGeneratedKeys();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return getBackendStatement().getResultSetHoldability();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        getBackendStatement().setPoolable(poolable);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return getBackendStatement().isPoolable();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        // Always false, which matches closeOnCompletion refusing to turn it on.
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Reports false for every interface, in line with unwrap throwing unconditionally.
        return false;
    }
}
