package com.telbetix.kokos.cachejdbcdriver;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * A query result copied whole out of the backend (the JDK's CachedRowSet), so it can be kept in
 * memory or in a file and handed out again as a fresh result set each time.
 */
public class CachedResultSet implements Serializable {
    /**
     * FileCacheManager writes this object with Java serialization, so this field has to stay
     * serializable.
     */
    private final CachedRowSet rows;

    private CachedResultSet(CachedRowSet rows) {
        this.rows = rows;
    }

    /** Reads the result set to its end. */
    public static CachedResultSet fromResultSet(ResultSet resultSet) throws SQLException {
        // populate reads every row into memory, so a large result stays whole in the cache.
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        rows.populate(resultSet);
        return new CachedResultSet(rows);
    }

    /** A new result set over the copied rows, before the first row. */
    public ResultSet toResultSet() throws SQLException {
        // createCopy gives an independent cursor, so readers of one entry never move each other's
        // position.
        return rows.createCopy();
    }
}
