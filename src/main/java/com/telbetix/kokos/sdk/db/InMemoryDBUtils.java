package com.telbetix.kokos.sdk.db;

import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

/** Utilities class for in memory DB usage. */
public class InMemoryDBUtils {

  /** In memory database name, used as the single shared logical DB. */
  public static final String DB_NAME = "TELBETIX_TST";

  private static final RelationalDatabaseDataSource dataSource = new RelationalDatabaseDataSource();

  static {
    // The URI points to the same in-memory name that startLocalDB registers, so JDBC calls reach
    // that shared database.
    dataSource.setUri("jdbc:hsqldb:mem:" + DB_NAME);
    dataSource.setDriver("org.hsqldb.jdbc.JDBCDriver");
  }

  /**
   * Starts the in-memory DB if it is not already running.
   *
   * @throws Exception in case of errors during DB startup
   */
  public static void startLocalDB() throws Exception {
    if (InMemoryDB.getInstance().isNotRunning()) {
      InMemoryDB.getInstance().startDB(DB_NAME);
    }
  }

  /**
   * Truncates the public schema and stops the in-memory DB.
   *
   */
  public static void stopLocalDB() {
    try (Connection connection = DriverManager.getConnection(dataSource.getUri())) {
      try (Statement stmt = connection.createStatement()) {
        // Truncation empties every table and resets identity counters without foreign key checks,
        // so the next start sees an empty schema.
        stmt.execute("TRUNCATE SCHEMA PUBLIC RESTART IDENTITY AND COMMIT NO CHECK");
        connection.commit();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // The server is stopped even when truncation fails; the wrapped exception still propagates
      // afterwards.
      InMemoryDB.getInstance().stopDB();
    }
  }

  /**
   * Executes a list of JDBC scripts to populate an initialized (clean) DB instance.
   *
   * @param scriptPaths a list of SQL scripts to execute
   * @throws Exception in case of errors
   */
  public static void executeJDBCScripts(List<Path> scriptPaths) throws Exception {
    try (Connection connection = DriverManager.getConnection(dataSource.getUri())) {

      for (Path path : scriptPaths) {
        // Missing files are skipped silently; scripts run in list order on a single connection.
        if (Files.exists(path)) {
          String sql = Files.readString(path);

          // Splitting on every semicolon also breaks statements that hold a semicolon inside a
          // string literal or a routine body.
          final String[] sqlQueries = sql.split(";");
          for (String sqlQuery : sqlQueries) {
            // Blank fragments, such as the one after a trailing semicolon, are skipped so that
            // executeUpdate is never given empty text.
            if (!sqlQuery.isBlank()) {
              try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate(sqlQuery);
              }
            }
          }
        }
      }
    }
  }
}
