package com.telbetix.kokos.util;

import com.telbetix.dbnative.sql.SQLDBMManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The QTEMP library of a job: temporary tables of the manager's connection, which live as long as
 * the connection does and are seen by it alone.
 */
public class TempTableManager {
    private final Connection connection;
    private final String quote;

    public TempTableManager(SQLDBMManager manager) throws SQLException {
        this.connection = manager.getConnection();
        // JDBC returns a single space when quoting is not supported, so trimming turns it into an
        // empty quote and names go unquoted.
        this.quote = connection.getMetaData().getIdentifierQuoteString().trim();
    }

    /** Whether the connection reaches a table (temporary or not) of that name. */
    public boolean tableExists(String tableName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // WHERE 1 = 0 checks that the table is reachable without fetching rows.
            statement.executeQuery("SELECT * FROM " + quoted(tableName) + " WHERE 1 = 0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Creates the temporary table, with the columns of the template table, unless it exists. */
    public void ensureTemporaryTable(String templateTable, String tableName) throws SQLException {
        if (tableExists(tableName)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            // Only the column definitions of the template are copied, with no rows.
            statement.execute("CREATE TEMPORARY TABLE " + quoted(tableName) + " AS SELECT * FROM " + quoted(templateTable) + " WHERE 1 = 0");
        }
    }

    private String quoted(String name) {
        // A quote inside the name is doubled: with '"', a"b becomes "a""b".
        return quote + name.replace(quote, quote + quote) + quote;
    }
}
