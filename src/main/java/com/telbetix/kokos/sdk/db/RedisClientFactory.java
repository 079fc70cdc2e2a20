package com.telbetix.kokos.sdk.db;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.RedisClient;

/**
 * Creates {@link RedisClient} instances from {@link KeyValueDatabaseDataSource}.
 *
 * <p>Supports host, port, optional auth and optional database number.
 *
 * <p>Uses timeouts configured in {@link MicroExecutorBaseConfiguration}.
 */
public final class RedisClientFactory {

  private static final int DEFAULT_PORT = 6379;

  private RedisClientFactory() {}

  /**
   * Creates a {@link RedisClient} based on the provided data source.
   *
   * @param ds the Key-Value datasource configuration
   * @return configured {@link RedisClient}
   */
  public static RedisClient create(KeyValueDatabaseDataSource ds) {

    // One configured value is used for both the connect timeout and the socket read timeout.
    int timeout =
        MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall();

    // A blank or null port falls back to 6379; a non-numeric port throws NumberFormatException.
    int port = isNotBlank(ds.getPort()) ? Integer.parseInt(ds.getPort()) : DEFAULT_PORT;

    DefaultJedisClientConfig.Builder config =
        DefaultJedisClientConfig.builder()
            .connectionTimeoutMillis(timeout)
            .socketTimeoutMillis(timeout);

    // The user is sent only together with a password; a user given without a password is ignored.
    if (isNotBlank(ds.getPassword())) {
      if (isNotBlank(ds.getUser())) {
        config.user(ds.getUser());
      }
      config.password(ds.getPassword());
    }

    if (isNotBlank(ds.getDatabase())) {
      // The database index must be numeric, for example "2" selects database 2; any other text
      // throws NumberFormatException.
      config.database(Integer.parseInt(ds.getDatabase()));
    }

    return RedisClient.builder()
        .hostAndPort(new HostAndPort(ds.getHost(), port))
        .clientConfig(config.build())
        .build();
  }

  private static boolean isNotBlank(String s) {
    return s != null && !s.isBlank();
  }
}
