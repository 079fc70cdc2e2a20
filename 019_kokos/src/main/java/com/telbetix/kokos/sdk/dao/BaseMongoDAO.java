package com.telbetix.kokos.sdk.dao;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for MongoDB Data Access Objects (DAOs) in the Kokos SDK.
 * Provides common database connection management and TTL index creation functionality.
 */
public abstract class BaseMongoDAO {
    
    /** Logger instance for BaseMongoDAO operations */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseMongoDAO.class.getName());
    
    /** Time-to-live for documents in seconds (30 days) */
    protected final static long TTL_SECONDS = 30L * 24 * 60 * 60; // 30 days
    
    /** MongoDB client instance, volatile for thread safety */
    private static volatile MongoClient mongoClient = null;
    
    /** MongoDB database instance */
    private static volatile MongoDatabase database;
    
    /**
     * Gets a MongoDB database instance using the provided connection string and database name.
     * Uses lazy initialization with double-checked locking for thread safety.
     * 
     * @param connectionString MongoDB connection URI
     * @param databaseDefault Name of the database to connect to
     * @return MongoDatabase instance
     */
    protected static MongoDatabase getDbInstance(String connectionString, String databaseDefault) {
        // The client and database are shared by every DAO and are set once per process; the
        // connection string and database name of later calls are ignored, so all callers must pass
        // the same data source.
        if (mongoClient == null) {  // First Check (lock-free)
            synchronized (BaseMongoDAO.class) {
                if (mongoClient == null) { // Second Check (synchronized)
                    try {
                        // Create MongoDB client from the connection string
                        MongoClient client = MongoClients.create(connectionString);
                        // The database is set before the client is published, so a reader that
                        // passes the lock-free check always sees the database.
                        database = client.getDatabase(databaseDefault);
                        mongoClient = client;
                    } catch (Exception e) {
                        // On failure the error is only logged, and the method returns null if
                        // nothing was set before; callers then fail on their first use of the
                        // result.
                        LOGGER.warn("Error initializing MongoClient: " + e.getMessage(), e);
                    }
                }
            }
        }
        // May return null when initialization failed; the client field then stays null and a later
        // call tries again.
        return database;
    }
    
    /**
     * Creates a TTL (Time-To-Live) index on the specified collection if it doesn't already exist.
     * The index automatically expires documents after the specified TTL period.
     * 
     * @param collection The MongoDB collection to create the index on
     */
    protected void createTTLIndex(MongoCollection<Document> collection) {
        // Check if TTL index already exists
        boolean ttlIndexExists = false;
        // The index is matched by its key pattern only, so an existing ascending index on
        // lastUpdated with a different expiry, or none, counts as present and is left unchanged.
        for (Document indexInfo : collection.listIndexes()) {
            Document key = indexInfo.get("key", Document.class);
            // Document equality is order- and type-sensitive: a key of {lastUpdated: 1L} or -1
            // does not match and leads to a second index attempt.
            if (key != null && key.equals(new Document("lastUpdated", 1))) {
                ttlIndexExists = true;
                break;
            }
        }

        if (!ttlIndexExists) {
            // Create TTL index on "lastUpdated" field
            IndexOptions indexOptions = new IndexOptions().expireAfter(TTL_SECONDS, TimeUnit.SECONDS);
            // If another index on the same key with different options exists, the server rejects
            // this call and the exception reaches the caller; probe turns it into false.
            collection.createIndex(new Document("lastUpdated", 1), indexOptions);
        }
    }
    
    /**
     * Performs a database probe operation by connecting to the database and creating
     * the TTL index on the given collection.
     * 
     * @param context The execution context containing user and app information
     * @param collection The name of the collection to probe and initialize
     * @return true if the probe operation succeeds, false otherwise
     */
    protected boolean probe(ExecutionContext context, String collection) {
        try {
            // Try to connect to the MongoDB database
            DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
            // This also overwrites the shared static database field with the value getDbInstance
            // returns, which is that same field, or null on failed initialization.
            database = BaseMongoDAO.getDbInstance(ds.getUri(), ds.getDatabase());

            // Create necessary TTL index on appropriate field
            MongoCollection<Document> mcollection = database.getCollection(collection);
            createTTLIndex(mcollection);
            return true;
            
        } catch (Exception e) {
            // Any failure, including a null database or a rejected index, is logged and reported
            // as false instead of thrown.
            LOGGER.warn(this.getClass().getSimpleName() + " probe failed: " + e.getMessage(), e);
            return false;
        }
    }
}
