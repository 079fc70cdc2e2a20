/*
 * Runs keyed reads and updates of TABELY1L over one JDBC connection that it is given and never
 * closes. A locked read turns auto-commit off and appends FOR UPDATE. The row lock then lasts
 * until commitAndUnlock or rollbackAndUnlock ends the transaction and turns auto-commit back on.
 * update neither commits nor rolls back, so under a locked read its change waits for that end.
 */
package com.telbetix.kokos.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * The tables file by key (TABELY1L: TTSETT, TTELEM): reads, and locked reads whose row stays locked
 * (a transaction of the connection) until committed or rolled back.
 */
public class TABELY1LRepository {
    /**
     * find reads the three columns by position in this order.
     */
    private static final String SELECT = "SELECT TTSETT, TTELEM, TTLIBE FROM TABELY1L WHERE TTSETT = ? AND TTELEM = ?";
    private final Connection connection;

    public TABELY1LRepository(Connection connection) {
        this.connection = connection;
    }

    /**
     * The SQLException is wrapped in an unchecked exception, so callers of the plain read need no
     * throws clause.
     */
    public Optional<TabelRecord> findByKeyNoLock(String ttsett, String ttelem) {
        try {
            return find(SELECT, ttsett, ttelem);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a transaction and locks the row; commitAndUnlock or rollbackAndUnlock ends it. */
    public Optional<TabelRecord> findByKeyLocked(String ttsett, String ttelem) throws SQLException {
        // This must come before the select, or auto-commit would end the statement's transaction
        // and release the row lock at once.
        connection.setAutoCommit(false);
        return find(SELECT + " FOR UPDATE", ttsett, ttelem);
    }

    public void update(TabelRecord record) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE TABELY1L SET TTLIBE = ? WHERE TTSETT = ? AND TTELEM = ?")) {
            statement.setString(1, record.getTtlibe());
            statement.setString(2, record.getTtsett());
            statement.setString(3, record.getTtelem());
            // A key with no row changes nothing and raises no error.
            statement.executeUpdate();
        }
    }

    public void commitAndUnlock() throws SQLException {
        connection.commit();
        // Turning auto-commit back on returns the connection to the mode that later plain reads
        // and updates run in.
        connection.setAutoCommit(true);
    }

    public void rollbackAndUnlock() throws SQLException {
        connection.rollback();
        connection.setAutoCommit(true);
    }

    private Optional<TabelRecord> find(String sql, String ttsett, String ttelem) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The keys are trimmed, so " A " and "A" find the same row. A null key throws
            // NullPointerException here.
            statement.setString(1, ttsett.trim());
            statement.setString(2, ttelem.trim());
            try (ResultSet result = statement.executeQuery()) {
                // Only the first matching row is read.
                return result.next() ? Optional.of(new TabelRecord(result.getString(1), result.getString(2), result.getString(3))) : Optional.empty();
            }
        }
    }
}
