/*
 * Prepares the clustered Quartz scheduler from a PostgreSQL connection string held in the
 * BATCH_PGSQL_URI environment variable. initBatch parses that string, takes user and password from
 * its query, and runs the bundled quartz-db.sql script. It then builds properties that point the
 * JDBC job store at the quartz_schema schema and hands them to QuartzSchedulerService. The script
 * runs before the scheduler starts because JobStoreTX uses the qrtz_ tables as soon as it is
 * initialized.
 */
package com.telbetix.kokos.quartz;

import com.telbetix.kokos.config.BatchConfiguration;
import com.telbetix.kokos.model.DbCredentials;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Optional;
import java.util.Properties;

public class BatchManager {

  private static final String BATCH_PGSQL_URI = "BATCH_PGSQL_URI";
  private static final String DATABASE_NAME = "quartz_schema";
  private static final String SCHEDULER_INSTANCE_NAME = "KokosClusteredScheduler";
  /**
   * AUTO makes Quartz generate a distinct id for each node, which a clustered job store needs.
   */
  private static final String SCHEDULER_INSTANCE_ID = "AUTO";
  private static final String THREADPOOL_CLASS = "org.quartz.simpl.SimpleThreadPool";
  private static final String JOBSTORE_CLASS = "org.quartz.impl.jdbcjobstore.JobStoreTX";
  private static final String JOBSTORE_DRIVER_DELEGATE_CLASS = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
  private static final String JOBSTORE_DATASOURCE = "quartzDataSource";
  private static final String JOBSTORE_TABLE_PREFIX = "qrtz_";
  private static final boolean JOBSTORE_IS_CLUSTERED = true;
  private static final String DATASOURCE_DRIVER = "org.postgresql.Driver";

  public static void initBatch(BatchConfiguration config) throws Exception {

    if (Optional.ofNullable(config).isEmpty()) {
      throw new RuntimeException("Batch configuration not present");
    }

    String connectionStringFromEnv = System.getenv(BATCH_PGSQL_URI);
    URI uri = new URI(connectionStringFromEnv.replaceAll("jdbc:", ""));

    DbCredentials dbCredentials = extractCredentialsFromUri(uri);
    // Loads the PostgreSQL driver class so DriverManager can open the connection that
    // loadQuartzDatabase uses.
    Class.forName("org.postgresql.Driver");
    loadQuartzDatabase(connectionStringFromEnv);

    String uriString = String.format("jdbc:postgresql://%s%s%s?currentSchema=\"%s\"",
        uri.getHost(),
        uri.getPort() == -1 ? "" : ":" + uri.getPort(),
        uri.getPath(),
        DATABASE_NAME
    );
    Properties p = new Properties();
    p.setProperty("org.quartz.scheduler.instanceName", SCHEDULER_INSTANCE_NAME);
    p.setProperty("org.quartz.scheduler.instanceId", SCHEDULER_INSTANCE_ID);
    p.setProperty("org.quartz.threadPool.class", THREADPOOL_CLASS);
    p.setProperty("org.quartz.threadPool.threadCount", Integer.toString(config.getThreadCount()));
    p.setProperty("org.quartz.threadPool.threadPriority", Integer.toString(config.getThreadPriority()));
    p.setProperty("org.quartz.jobStore.misfireThreshold", Integer.toString(config.getMisfireThreshold()));
    p.setProperty("org.quartz.jobStore.class", JOBSTORE_CLASS);
    p.setProperty("org.quartz.jobStore.driverDelegateClass", JOBSTORE_DRIVER_DELEGATE_CLASS);
    p.setProperty("org.quartz.jobStore.dataSource", JOBSTORE_DATASOURCE);
    p.setProperty("org.quartz.jobStore.tablePrefix", JOBSTORE_TABLE_PREFIX);
    p.setProperty("org.quartz.jobStore.isClustered", Boolean.toString(JOBSTORE_IS_CLUSTERED));
    p.setProperty("org.quartz.jobStore.clusterCheckinInterval", Integer.toString(config.getClusterCheckInterval()));
    p.setProperty("org.quartz.dataSource.quartzDataSource.driver", DATASOURCE_DRIVER);
    p.setProperty("org.quartz.dataSource.quartzDataSource.URL", uriString);
    p.setProperty("org.quartz.dataSource.quartzDataSource.user", dbCredentials.user());
    p.setProperty("org.quartz.dataSource.quartzDataSource.password", dbCredentials.password());

    QuartzSchedulerService.getInstance().initScheduler(p);
  }

  /**
   * Credentials come only from the user and password query parameters; with no query, both stay
   * empty strings. A pair lacking = is skipped, and splitting at the first = keeps later ones in
   * the value, so password=a=b yields a=b.
   */
  private static DbCredentials extractCredentialsFromUri(URI uri) {
    String user = "";
    String password = "";

    if (uri.getQuery() != null && !uri.getQuery().isBlank()) {
      Properties properties = new Properties();
      String[] pairs = uri.getQuery().split("&");

      for (String pair : pairs) {
        String[] keyValue = pair.split("=", 2);
        if (keyValue.length == 2) {
          String key = keyValue[0];
          String value = keyValue[1];
          properties.setProperty(key, value);
        }
      }
      user = properties.getProperty("user");
      password = properties.getProperty("password");
    }

    return new DbCredentials(user, password);
  }

  /**
   * Runs the script statement by statement over the raw environment connection string. Statements
   * are split at every semicolon, so the script may use ; only as a terminator. The first failing
   * statement stops the run, wrapped in a checked Exception, and earlier statements stay applied
   * under JDBC's default auto-commit.
   */
  private static void loadQuartzDatabase(String databaseConnectionString) throws Exception {
    InputStream inputStream = SourceManager.getFileFromResourceAsStream(Path.of("scripts/quartz-db.sql"));
    String scriptContent = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);

    try (Connection connection = DriverManager.getConnection(databaseConnectionString)) {
      for (String sql : scriptContent.split(";")) {
        if(!sql.isBlank()) {
          try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(sql);
          } catch (Exception e) {
            throw new Exception(e);
          }
        }
      }
    } catch (Exception e) {
      throw new Exception(e);
    }
  }
}
