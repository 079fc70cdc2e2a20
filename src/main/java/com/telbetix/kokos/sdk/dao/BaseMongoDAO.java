/*
 * Gives Mongo-backed DAO subclasses one process-wide client and database handle, built lazily
 * under double-checked locking with an automatic POJO codec provider added after the default
 * codecs. probe reads the document datasource from the shared configuration, opens that database
 * and makes sure the named collection has a TTL index on lastUpdated. It logs any failure and
 * returns false instead of throwing.
 */
package com.telbetix.kokos.sdk.dao;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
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

  /**
   * 2,592,000 seconds; documents expire this long after their lastUpdated value.
   */
  protected static final long TTL_SECONDS = 30 * 24 * 60 * 60L; // 30 days

  /**
   * Read outside the lock as the initialized flag. Because it is volatile and written after
   * database, a thread that sees it non-null also sees database.
   */
  private static volatile MongoClient mongoClient;
  private static MongoDatabase database;

  /**
   * Only the first successful call builds the client, so later uri and databaseName arguments are
   * ignored. If creation fails, nothing is cached and the next call retries. Until one attempt
   * succeeds, the result is null.
   */
  protected static MongoDatabase getDbInstance(String uri, String databaseName) {
    if (mongoClient == null) {
      synchronized (BaseMongoDAO.class) {
        if (mongoClient == null) {
          try {
            MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri))
                .codecRegistry(CodecRegistries.fromRegistries(
                    MongoClientSettings.getDefaultCodecRegistry(),
                    CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())))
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
    // Check if index exists
    MongoCursor<Document> cursor = collection.listIndexes().iterator();
    while (cursor.hasNext()) {
      Document indexInfo = cursor.next();
      Document key = (Document) indexInfo.get("key");
      // An index on lastUpdated ascending counts as present whether or not it already has an
      // expiry.
      if (key != null && key.equals(new Document("lastUpdated", 1))) {
        ttlIndexExists = true;
        break;
      }
    }

    // If index doesn't exist, create it
    if (!ttlIndexExists) {
      IndexOptions options = new IndexOptions().expireAfter(TTL_SECONDS, TimeUnit.SECONDS);
      collection.createIndex(new Document("lastUpdated", 1), options);
    }
  }

  protected boolean probe(ExecutionContext context, String collectionName) {
    try {
      DocumentDatabaseDataSource ds =
          MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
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
