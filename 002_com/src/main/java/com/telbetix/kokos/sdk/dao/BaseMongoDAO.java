/*
 * Gives Mongo-backed DAOs one shared client and database handle per JVM, built lazily from the
 * configured document data source. It also ensures a TTL index on lastUpdated, and its probe
 * checks that the store can be reached. Only the first successful getDbInstance call's connection
 * string and database name take effect, and later arguments are ignored. probe resolves the data
 * source, gets the named collection and ensures its TTL index, turning any failure into false.
 */
package com.telbetix.kokos.sdk.dao;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMongoDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseMongoDAO.class.getName());
  protected static final long TTL_SECONDS = 2592000L; // 30 days
  /**
   * Volatile so that the unsynchronized null check in getDbInstance sees a client only after
   * database has been set, because database is written before mongoClient is published.
   */
  private static volatile MongoClient mongoClient;
  private static MongoDatabase database;

  protected static MongoDatabase getDbInstance(String connectionString, String databaseName) {

    if (mongoClient == null) {

      synchronized (BaseMongoDAO.class) {

        if (mongoClient == null) {

          try {
            MongoClientSettings settings =
                MongoClientSettings.builder()
                    .applyConnectionString(new ConnectionString(connectionString))
                    .codecRegistry(
                        CodecRegistries.fromRegistries(
                            MongoClientSettings.getDefaultCodecRegistry(),
                            CodecRegistries.fromProviders(
                                PojoCodecProvider.builder().automatic(true).build())))
                    .build();

            MongoClient client = MongoClients.create(settings);
            database = client.getDatabase(databaseName);
            mongoClient = client;
          } catch (Exception e) {
            LOGGER.warn("Error initializing MongoClient: " + e.getMessage(), e);
          }
        }
      }
    }

    return database;
  }

  protected void createTTLIndex(MongoCollection<Document> collection) {
    boolean ttlIndexExists = false;

    for (Document indexInfo : collection.listIndexes()) {
      Document key = (Document) indexInfo.get("key");
      // Matches only an index whose key is exactly ascending lastUpdated, so a descending or
      // compound index on that field does not count.
      if (key != null && key.equals(new Document("lastUpdated", 1))) {
        ttlIndexExists = true;
        break;
      }
    }

    if (!ttlIndexExists) {
      // MongoDB removes a document once its lastUpdated is older than TTL_SECONDS, which works
      // because the trackers store lastUpdated as a Date.
      IndexOptions options = new IndexOptions().expireAfter(TTL_SECONDS, TimeUnit.SECONDS);
      collection.createIndex(new Document("lastUpdated", 1), options);
    }
  }

  protected boolean probe(ExecutionContext context, String collectionName) {
    try {
      DocumentDatabaseDataSource ds =
          MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
      database = getDbInstance(ds.getUri(), ds.getDatabase());
      MongoCollection<Document> collection = database.getCollection(collectionName);
      createTTLIndex(collection);
      return true;
    } catch (Exception e) {
      LOGGER.warn(getClass().getSimpleName() + " probe failed: " + e.getMessage(), e);
      return false;
    }
  }
}
