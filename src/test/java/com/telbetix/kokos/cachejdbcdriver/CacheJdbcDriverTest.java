/*
 * Tests of the caching JDBC driver, which need PostgreSQL and MariaDB running locally with empty
 * passwords. `direct` creates and changes tables through plain JDBC, out of the driver's sight.
 * `cached` opens a connection through the driver with a "jdbc:cache:" URL that ends in ":memory"
 * or ":file:<folder>". Because the data changes behind the driver's back, a stale value shows that
 * the answer came from the cache and a fresh one shows it reached the database. Each test uses a
 * table named with System.nanoTime() and drops it in a finally block.
 */
package com.telbetix.kokos.cachejdbcdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The caching driver over PostgreSQL (memory cache) and MariaDB (file cache): a query is answered
 * from the cache until an update through the driver clears it.
 */
class CacheJdbcDriverTest {

    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test";

    private static void direct(String url, String user, String... sql) throws SQLException {
        // Runs each statement in the given order on one statement, with an empty password.
        try (Connection connection = DriverManager.getConnection(url, user, ""); Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
    }

    private static String first(ResultSet resultSet) throws SQLException {
        // The resource block closes the result set; the test fails if there is no row, and only
        // the first column of the first row is read.
        try (resultSet) {
            assertTrue(resultSet.next());
            return resultSet.getString(1);
        }
    }

    private static Connection cached(String url, String user, String onUpdate) throws Exception {
        // Loads the driver class before DriverManager is asked for a "jdbc:cache:" URL.
        Class.forName(CacheJdbcDriver.class.getName());
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", "");
        // When onUpdate is null the property is left out, and the refusal message below names
        // onUpdate=ERR.
        if (onUpdate != null) {
            properties.setProperty("onUpdate", onUpdate);
        }
        return DriverManager.getConnection(url, properties);
    }

    @Test
    void memoryCacheOverPostgresql() throws Exception {
        String table = "cache_test_" + System.nanoTime();
        direct(PG, "postgres", "CREATE TABLE " + table + " (id INT, name VARCHAR(10))", "INSERT INTO " + table + " VALUES (1, 'one')");
        try (Connection connection = cached("jdbc:cache:" + PG + ":memory", "postgres", "REFRESH")) {
            Statement statement = connection.createStatement();
            assertEquals("one", first(statement.executeQuery("SELECT name FROM " + table)));
            // This update bypasses the driver, so its cache still holds 'one'.
            direct(PG, "postgres", "UPDATE " + table + " SET name = 'changed'");
            // Lower case and doubled spaces must normalize to the same key as the first query,
            // which is why the stale 'one' comes back.
            assertEquals("one", first(statement.executeQuery("select  name  FROM " + table)), "the same query, normalized, from the cache");
            PreparedStatement byId = connection.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
            byId.setInt(1, 1);
            // Different SQL text is a different key, so this query reaches the database and sees
            // the outside update.
            assertEquals("changed", first(byId.executeQuery()), "another query reaches the database");
            // An update through the driver with onUpdate=REFRESH returns its count of 1 and clears
            // the cache, so the repeated query then sees 'two'.
            assertEquals(1, statement.executeUpdate("UPDATE " + table + " SET name = 'two'"));
            assertEquals("two", first(statement.executeQuery("SELECT name FROM " + table)), "an update clears the cache");
        } finally {
            direct(PG, "postgres", "DROP TABLE " + table);
        }
        try (Connection readOnly = cached("jdbc:cache:" + PG + ":memory", "postgres", null)) {
            SQLException refused = assertThrows(SQLException.class, () -> readOnly.createStatement().executeUpdate("DELETE FROM nowhere"));
            assertTrue(refused.getMessage().contains("onUpdate=ERR"));
        }
        // A URL with no ":memory" or ":file:" suffix is refused when the connection is opened.
        assertThrows(SQLException.class, () -> cached("jdbc:cache:" + PG, "postgres", null), "no cache mode");
    }

    @Test
    void queriesDifferingOnlyInTheCaseOfAStringLiteralHaveTheirOwnRows() throws Exception {
        String table = "cache_test_" + System.nanoTime();
        // Normalization must not fold the case inside string literals, so 'Ann' and 'ANN' must
        // return rows 1 and 2 rather than one cached answer.
        direct(PG, "postgres", "CREATE TABLE " + table + " (id INT, name VARCHAR(10))", "INSERT INTO " + table + " VALUES (1, 'Ann'), (2, 'ANN')");
        try (Connection connection = cached("jdbc:cache:" + PG + ":memory", "postgres", null)) {
            Statement statement = connection.createStatement();
            assertEquals("1", first(statement.executeQuery("SELECT id FROM " + table + " WHERE name = 'Ann'")));
            assertEquals("2", first(statement.executeQuery("SELECT id FROM " + table + " WHERE name = 'ANN'")));
        } finally {
            direct(PG, "postgres", "DROP TABLE " + table);
        }
    }

    @Test
    void aPreparedQueryRunByExecuteGivesItsRowsThroughGetResultSet() throws Exception {
        String table = "cache_test_" + System.nanoTime();
        direct(PG, "postgres", "CREATE TABLE " + table + " (id INT, name VARCHAR(10))", "INSERT INTO " + table + " VALUES (1, 'one')");
        try (Connection connection = cached("jdbc:cache:" + PG + ":memory", "postgres", null)) {
            PreparedStatement byId = connection.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
            byId.setInt(1, 1);
            // `execute` returns true for a query, and its rows are then read through
            // `getResultSet`.
            assertTrue(byId.execute());
            assertEquals("one", first(byId.getResultSet()));
        } finally {
            direct(PG, "postgres", "DROP TABLE " + table);
        }
    }

    @Test
    void anUpdateRunByExecuteHasNoMoreResultsAfterItsCount() throws Exception {
        String table = "cache_test_" + System.nanoTime();
        direct(PG, "postgres", "CREATE TABLE " + table + " (id INT, name VARCHAR(10))", "INSERT INTO " + table + " VALUES (1, 'one')");
        try (Connection connection = cached("jdbc:cache:" + PG + ":memory", "postgres", "REFRESH")) {
            Statement statement = connection.createStatement();
            // An update gives false and a count of 1; after `getMoreResults` returns false, the
            // count is -1, as JDBC defines for "no more results".
            assertFalse(statement.execute("UPDATE " + table + " SET name = 'two'"));
            assertEquals(1, statement.getUpdateCount());
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount(), "no more results");
        } finally {
            direct(PG, "postgres", "DROP TABLE " + table);
        }
    }

    @Test
    void fileCacheOverMariadbOutlivesTheConnection() throws Exception {
        String table = "cache_test_" + System.nanoTime();
        Path folder = Files.createTempDirectory("jdbc-cache");
        // The cache files go into a fresh temporary folder, so the file count checked below starts
        // from zero.
        String url = "jdbc:cache:" + MARIADB + ":file:" + folder;
        direct(MARIADB, "root", "CREATE TABLE " + table + " (id INT, name VARCHAR(10))", "INSERT INTO " + table + " VALUES (1, 'one')");
        try {
            try (Connection connection = cached(url, "root", "REFRESH")) {
                PreparedStatement query = connection.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
                query.setInt(1, 1);
                assertEquals("one", first(query.executeQuery()));
            }
            try (Stream<Path> files = Files.list(folder)) {
                // A single cached query leaves exactly one file in the folder.
                assertEquals(1, files.count());
            }
            direct(MARIADB, "root", "UPDATE " + table + " SET name = 'changed'");
            try (Connection connection = cached(url, "root", "REFRESH")) {
                PreparedStatement query = connection.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
                query.setInt(1, 1);
                // A new connection on the same folder reads the file written by the first one, so
                // the outside update is not seen.
                assertEquals("one", first(query.executeQuery()), "answered from the file of the earlier connection");
                // The same value bound as a string instead of an int makes a different key, so
                // this query reaches the database and sees 'changed'.
                query.setString(1, "1");
                assertEquals("changed", first(query.executeQuery()), "a parameter of another type is another query");
            }
        } finally {
            direct(MARIADB, "root", "DROP TABLE " + table);
        }
    }
}
