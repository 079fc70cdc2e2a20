/*
 * Records the status and progress of batch fun executions in the FunExecutions MongoDB collection,
 * with one document per batch job id written by upsert with $set. The connection comes from the
 * document-database data source in MicroExecutorBaseConfiguration and is created lazily through
 * double-checked locking into static fields shared by every instance. Both tracking methods do
 * nothing for non-batch contexts and log, rather than throw, any MongoDB failure. probe obtains
 * the collection and ensures a 30-day TTL index on lastUpdated so that old tracking documents
 * expire.
 */
package com.telbetix.kokos.sdk.dao;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOptions;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoTrackingDAO implements TrackingDAO {
    /**
     * The logger is named after BatchUtils, so these messages appear under that logger's category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchUtils.class.getName());
    private static final String COLLECTION_NAME = "FunExecutions";
    /**
     * 30 × 24 × 60 × 60 = 2,592,000 seconds.
     */
    private static final long TTL_SECONDS = 30 * 24 * 60 * 60; // 30 days
    /**
     * volatile for the double-checked lock in getDbInstance; the client is published only after
     * database has been set.
     */
    private static volatile MongoClient mongoClient;
    private static MongoDatabase database;

    /**
     * The URI and database name are only used when the client is first created; later calls return
     * the cached database. If creation fails, the warning is logged, null is returned and
     * mongoClient stays null, so the next call tries again. The caller's getCollection on null
     * then throws inside its own try block.
     */
    private static MongoDatabase getDbInstance(String connectionString, String databaseName) {
        if (mongoClient == null) {
            synchronized (BatchUtils.class) {
                if (mongoClient == null) {
                    try {
                        MongoClient client = MongoClients.create(connectionString);
                        database = client.getDatabase(databaseName);
                        // Assigning the client last means a non-null mongoClient implies database
                        // is already set.
                        mongoClient = client;
                    } catch (Exception e) {
                        LOGGER.warn("Error initializing MongoClient: " + e.getMessage(), e);
                    }
                }
            }
        }
        return database;
    }

    public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status) {
        trackFun(meId, context, fun, status, null);
    }

    @Override
    public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status, Throwable exception) {
        BatchContext batchContext = context.getBatchContext();
        // Non-batch executions are not tracked at all.
        if (BatchUtils.isBatch(context)) {
            try {
                DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
                LOGGER.debug("Tracking fun: " + fun.toString() + " for job: " + batchContext.getBatchJobId() + " on ME: " + meId + " with status: " + status.toString());
                database = getDbInstance(ds.getUri(), ds.getDatabase());
                MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

                // set progress to 100 on completion
                if (status == FunStatus.COMPLETED) {
                    // Progress is also set on the context, so both the caller and the stored
                    // document see 100.
                    batchContext.setProgress(100);
                }

                Document update = new Document()
                        .append("scheduledJobId", batchContext.getScheduledJobId())
                        .append("status", status.toString())
                        .append("fun", fun.toString())
                        .append("lastUpdated", new Date())
                        .append("microExecutorId", meId)
                        .append("progress", batchContext.getProgress());

                // A stack trace is stored only for FAILED with a non-null exception; otherwise any
                // errorStackTrace already stored is left unchanged.
                if (status == FunStatus.FAILED && exception != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    exception.printStackTrace(pw);
                    update.append("errorStackTrace", sw.toString());
                }
                // The filter on jobId means the upsert creates the document with that jobId plus
                // the $set fields on first use. Later calls overwrite only the listed fields, so a
                // COMPLETED call after a 40% update leaves progress at 100.
                collection.updateOne(
                        Filters.eq("jobId", batchContext.getBatchJobId()),
                        new Document("$set", update),
                        new UpdateOptions().upsert(true));
            } catch (Exception e) {
                LOGGER.warn("Failed to track fun execution in MongoDB: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void trackProgress(ExecutionContext context, int progress) {
        BatchContext batchContext = context.getBatchContext();
        if (BatchUtils.isBatch(context)) {
            try {
                DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
                LOGGER.debug("Updating progress to " + progress + "% for job: " + batchContext.getBatchJobId());
                database = getDbInstance(ds.getUri(), ds.getDatabase());
                MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);
                batchContext.setProgress(progress);
                Document update = new Document()
                        .append("lastUpdated", new Date())
                        .append("progress", progress);
                collection.updateOne(
                        Filters.eq("jobId", batchContext.getBatchJobId()),
                        new Document("$set", update),
                        new UpdateOptions().upsert(true));
            } catch (Exception e) {
                LOGGER.warn("Failed to track progress in MongoDB: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean probe(ExecutionContext context) {
        try {
            DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
            database = getDbInstance(ds.getUri(), ds.getDatabase());
            MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);
            createTTLIndex(collection);
            return true;
        } catch (Exception e) {
            LOGGER.warn("MongoTrackingDAO probe failed: " + e.getMessage(), e);
            return false;
        }
    }

    private void createTTLIndex(MongoCollection<Document> collection) {
        boolean ttlIndexExists = false;
        // Any existing index whose key is exactly {lastUpdated: 1} counts as present, whatever its
        // options are.
        for (Document indexInfo : collection.listIndexes()) {
            Document key = (Document) indexInfo.get("key");
            if (key != null && key.equals(new Document("lastUpdated", 1))) {
                ttlIndexExists = true;
                break;
            }
        }

        if (!ttlIndexExists) {
            // MongoDB removes each document about 30 days after its lastUpdated time, so every
            // tracking write postpones expiry.
            IndexOptions options = new IndexOptions().expireAfter(TTL_SECONDS, TimeUnit.SECONDS);
            collection.createIndex(new Document("lastUpdated", 1), options);
        }
    }
}
