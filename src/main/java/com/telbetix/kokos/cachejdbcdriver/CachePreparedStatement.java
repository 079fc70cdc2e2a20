/*
 * Wraps a backend PreparedStatement so that queries the CacheManager accepts are answered from a
 * cache keyed on the SQL text plus every bound parameter. Each setXxx call does two things: it
 * records the value in parameterValues, which is used to build the key, and it queues a setter in
 * lazySetters, which is replayed onto the backend statement only when a call must really reach the
 * database. A cache hit therefore never touches the backend, and the backend statement is only
 * created from its supplier at that point. executeUpdate and the non-cacheable branch of execute
 * replay the setters, run the statement and then clear the whole cache. execute keeps a cacheable
 * query's result for a single getResultSet call.
 */
package com.telbetix.kokos.cachejdbcdriver;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Wrapper PreparedStatement che gestisce il caching
 */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement {
    /**
     * The SQL text is both what shouldCache tests and the prefix of every cache key built in
     * executeQuery.
     */
    private final String sql;
    /**
     * Called at most once per instance, from getBackendPreparedStatement, so the backend statement
     * is created only when a query misses the cache or a write runs.
     */
    private final Supplier<PreparedStatement> backendPreparedStatementSupplier;
    /**
     * Stays null until the first replay of the setters or the first execution that must reach the
     * database.
     */
    private PreparedStatement backendPreparedStatement;
    // Result set produced by execute() for cacheable SQL, returned by getResultSet
    private ResultSet executeResultSet;
    
    // Memorizza i valori dei parametri per la cache key della query
    private final Map<Integer, Object> parameterValues = new HashMap<>();
    /**
     * Costruisce un CachePreparedStatement wrapper
     */
    public CachePreparedStatement(Supplier<Connection> connectionSupplier, 
                                 String sql,
                                 Supplier<PreparedStatement> backendPreparedStatementSupplier,
                                 CacheManager cacheManager,
                                 CacheJdbcDriver.ConnectionInfo connectionInfo) {
        // The parent gets a supplier that yields null. Statement-level work is routed to the
        // prepared statement instead, because getBackendStatement is overridden below.
        super(connectionSupplier, () -> null, cacheManager, connectionInfo); // backendStatement sarà preparato su richiesta
        this.sql = sql;
        this.backendPreparedStatementSupplier = backendPreparedStatementSupplier;
    }
    
    /**
     * Creates the backend statement on first use. The null check is repeated inside the lock, so a
     * thread that waited for it sees a statement already set and does not call the supplier again.
     */
    protected PreparedStatement getBackendPreparedStatement() throws SQLException {
        if (backendPreparedStatement == null) {
            synchronized (this) {
                if (backendPreparedStatement == null) {
                    backendPreparedStatement = backendPreparedStatementSupplier.get();
                }
            }
        }
        return backendPreparedStatement;
    }
    
    @Override
    protected Statement getBackendStatement() throws SQLException {
        // Any inherited method that goes through getBackendStatement acts on the same lazily
        // created prepared statement and not on the null from the parent's supplier.
        return getBackendPreparedStatement();
    }
    
    // Lambda approach: mantiene una lista di setter che vengono applicati quando finalmente servono
    private final List<Runnable> lazySetters = new ArrayList<>();
    
    /**
     * Esegue query preparata con caching
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        // Runs before anything else, so a closed statement never builds a key, reads the cache or
        // contacts the backend.
        checkClosed();
        
        // Only SQL the CacheManager accepts is keyed and stored. Any other query is run directly
        // on the backend after the setters are replayed.
        if (cacheManager.shouldCache(sql)) {
            // Genera cache key che include i parametri
            StringBuilder cacheKeyBuilder = new StringBuilder(sql);
            // The separator marks where the SQL ends and the parameter section begins. With no
            // parameters set, the key is the SQL followed by this marker alone.
            cacheKeyBuilder.append("||PARAMS||");
            
            // Aggiungi tutti i parametri alla cache key
            for (int paramIdx : parameterValues.keySet()) {
                // Entries are appended in the map's iteration order, with each index written next
                // to its value. For example, setInt(1, 42) on "SELECT * FROM t WHERE id=?" yields
                // "SELECT * FROM t WHERE id=?||PARAMS||[1:java.lang.Integer:2:42]".
                Object value = parameterValues.get(paramIdx);
                cacheKeyBuilder.append("[").append(paramIdx).append(":");
                appendKeyValue(cacheKeyBuilder, value);
                cacheKeyBuilder.append("]");
            }
            String cacheKey = cacheKeyBuilder.toString();
            
            // On a hit the method returns before the setters are replayed, so neither the backend
            // statement nor the database is used.
            CachedResultSet cached = cacheManager.getCachedResult(cacheKey);
            if (cached != null) {
                // A fresh ResultSet is produced from the cached copy for each hit.
                return cached.toResultSet();
            }
            
            // IMPORTANTE: Applica tutti i setter lambda prima di eseguire la query
            for (Runnable setter : lazySetters) {
                // Each setter runs in the order it was recorded, so for an index set twice the
                // later value is the one the backend ends up with. A backend SQLException comes
                // out of here wrapped in a RuntimeException.
                setter.run();
            }
            
            // The backend executes only on a miss, and only after every recorded parameter has
            // been applied.
            ResultSet resultSet = getBackendPreparedStatement().executeQuery();
            // The backend rows are copied into a CachedResultSet before being stored. The caller
            // therefore reads from the copy and never from the backend ResultSet.
            CachedResultSet cachedResult = CachedResultSet.fromResultSet(resultSet);
            cacheManager.cacheResult(cacheKey, cachedResult);
            
            // The miss path returns through toResultSet as well, so hits and misses hand back the
            // same kind of result.
            return cachedResult.toResultSet();
        } else {
            // Non-cacheable queries need the parameters on the backend too, so the same replay
            // happens without any key being built.
            for (Runnable setter : lazySetters) {
                setter.run();
            }
            // The backend ResultSet is returned as it is, and nothing is stored in the cache.
            return getBackendPreparedStatement().executeQuery();
        }
    }
    
    /**
     * Aggiunge alla cache key una rappresentazione univoca del valore
     * (tipo, lunghezza e contenuto completo, array inclusi)
     */
    private static void appendKeyValue(StringBuilder sb, Object value) {
        // A null parameter, as recorded by setNull, becomes the literal "NULL" in the key.
        if (value == null) {
            sb.append("NULL");
        } else if (value instanceof byte[]) {
            // Byte arrays are Base64-encoded so the binary content becomes text. For example,
            // bytes {1,2,3} encode to "AQID" and append "BYTE_ARRAY:4:AQID".
            String encoded = Base64.getEncoder().encodeToString((byte[]) value);
            sb.append("BYTE_ARRAY:").append(encoded.length()).append(":").append(encoded);
        } else if (value.getClass().isArray()) {
            // Other arrays write their length and then each element in turn through this same
            // method. Array.get boxes primitives, so an int[]{7,8} appends
            // "ARRAY:2:java.lang.Integer:1:7java.lang.Integer:1:8".
            int len = Array.getLength(value);
            sb.append("ARRAY:").append(len).append(":");
            for (int i = 0; i < len; i++) {
                // The recursion lets nested arrays and null elements follow the same rules as
                // top-level values.
                appendKeyValue(sb, Array.get(value, i));
            }
        } else {
            // The class name and text length come before the text. Because of this, equal text
            // from different types differs in the key, and a value containing ':' or ']' cannot
            // run into the next entry.
            String text = value.toString();
            sb.append(value.getClass().getName()).append(":")
              .append(text.length()).append(":").append(text);
        }
    }
    
    /**
     * Esegue update/insert/delete preparato
     */
    @Override
    public int executeUpdate() throws SQLException {
        // The closed check comes before handleUpdateOperation, the replay and the execution.
        checkClosed();
        
        // Gestione speciale per INSERT/UPDATE/DELETE
        handleUpdateOperation(sql);
        
        for (Runnable setter : lazySetters) {
            setter.run();
        }
        // The parameters are applied first, because the backend receives values only through the
        // replayed setters.
        int result = getBackendPreparedStatement().executeUpdate();
        
        // Invalida cache per update operations
        cacheManager.clearCache();
        // The count is returned only after the entire cache has been cleared. If executeUpdate
        // throws, that clearing step is never reached.
        return result;
    }
    
    // === Metodi setXxx ===
    
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The same pattern runs through every supported setter: check closed, record the value for
        // the key, and queue the backend call for later.
        checkClosed();
        // Storing null under the index makes the key show "NULL" for it, distinct from an index
        // that was never set.
        parameterValues.put(parameterIndex, null);
        // Runnable cannot throw checked exceptions, so the SQLException is wrapped and only comes
        // to light when the setter is replayed.
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setNull(parameterIndex, sqlType);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setBoolean(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setByte(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setShort(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        checkClosed();
        // The boxed Integer stored here is what gives the key its "java.lang.Integer" type tag.
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setInt(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setLong(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setFloat(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setDouble(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setBigDecimal(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setString(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        checkClosed();
        // The array reference itself is both stored and captured, so the key and the backend value
        // reflect its contents at the time the key is built or the setter is replayed.
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setBytes(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setDate(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setTime(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        checkClosed();
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setTimestamp(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // Unsupported setters throw the unchecked UnsupportedOperationException, not SQLException.
        // A caller catching only SQLException will not intercept it.
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void clearParameters() throws SQLException {
        checkClosed();
        // Clearing the map removes every index from later keys, even though the setters queued
        // earlier are still in the list.
        parameterValues.clear();
        // The clear is queued rather than run now. During a replay it wipes the backend values
        // applied by earlier setters, and only setters queued after it take effect.
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().clearParameters();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // Unlike the other unsupported methods, this overload reports a checked SQLException.
        throw new SQLException("Not implemented");
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        checkClosed();
        // Here the value can be any object. Its toString, or its element-by-element form if it is
        // an array, decides how it appears in the key.
        parameterValues.put(parameterIndex, x);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setObject(parameterIndex, x);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public boolean execute() throws SQLException {
        // The closed check happens before either branch is chosen.
        checkClosed();
        
        // For cacheable SQL the result always comes from executeQuery and true is returned. The
        // caller reads that result set through getResultSet, and the cache is not cleared.
        if (cacheManager.shouldCache(sql)) {
            // Se la query è cacheabile, il caching è gestito da executeQuery()
            // executeQuery() gestisce tutti i parametri automaticamente
            executeResultSet = executeQuery();
            // Always true on this branch, because executeQuery yields a ResultSet. Cacheable
            // execution does not clear the cache.
            return true;
        } else {
            // Gestione speciale per INSERT/UPDATE/DELETE
            handleUpdateOperation(sql);
            // The non-cacheable branch mirrors executeUpdate: handleUpdateOperation first, then
            // the replay, then execution.
            for (Runnable setter : lazySetters) {
                setter.run();
            }
            // The backend's own boolean is passed back, so a non-cacheable SELECT can still report
            // true here.
            boolean result = getBackendPreparedStatement().execute();
            
            // Invalida cache per update operations
            cacheManager.clearCache();
            // The cache is cleared after any non-cacheable execute, whether or not the SQL changed
            // data.
            return result;
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // A result saved by execute takes priority over whatever the parent would return.
        if (executeResultSet != null) {
            ResultSet rs = executeResultSet;
            // The field is reset so the saved result is handed out only once. A second call falls
            // through to the parent.
            executeResultSet = null;
            return rs;
        }
        // When execute did not store a result, the lookup goes to the parent, whose backend
        // statement is this same prepared statement.
        return super.getResultSet();
    }

    @Override
    public void addBatch() throws SQLException {
        // There is no batch support, so a caller must use executeUpdate for each set of
        // parameters.
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setArray(int parameterIndex, java.sql.Array x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        checkClosed();
        // An NString is recorded under the same map as setString. Both go through the
        // java.lang.String branch of appendKeyValue, so they produce identical key text.
        parameterValues.put(parameterIndex, value);
        lazySetters.add(() -> {
            try {
                getBackendPreparedStatement().setNString(parameterIndex, value);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // Only the two-argument setObject is supported. The overloads that take a target SQL type
        // refuse to run.
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new UnsupportedOperationException("method not supported");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        // As with the other stream and LOB setters, nothing is recorded, so none of these methods
        // can affect a cache key or a replay.
        throw new UnsupportedOperationException("method not supported");
    }
}
