/*
 * Records the state of batch Fun executions in the fun_executions collection, one document per
 * batch job, found by jobId and upserted on the first write. trackFun writes the status, the Fun,
 * the micro executor id and the progress, plus a stack trace for failures; trackProgress writes
 * only progress. Both refresh lastUpdated, which the TTL index created by probe uses for expiry.
 * Both skip contexts that are not batches and log and swallow errors, so tracking never stops the
 * caller.
 */
package com.telbetix.kokos.sdk.dao;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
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

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchTrackingDAO extends BaseMongoDAO implements TrackingDAO {
  private static final Logger LOGGER = LoggerFactory.getLogger(BatchTrackingDAO.class.getName());
  private static final String COLLECTION_NAME = "fun_executions";

  /**
   * Passes no exception, so no stack trace is stored.
   */
  public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status) {
    trackFun(meId, context, fun, status, null);
  }

  @Override
  public void trackFun(String meId, ExecutionContext context, Fun fun, FunStatus status,
      Throwable exception) {
    // Read before the batch check but only dereferenced inside it.
    BatchContext batchContext = context.getBatchContext();
    if (BatchUtils.isBatch(context)) {
      try {
        DocumentDatabaseDataSource ds =
            MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
        LOGGER.debug("Tracking fun: " + fun.toString() + " for job: " + batchContext.getBatchJobId()
            + " on ME: " + meId + " with status: " + status.toString());

        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        // Sets the shared BatchContext to 100 before the document is built, so a completed job
        // reports 100 whatever progress was last tracked.
        if (status == FunStatus.COMPLETED) {
          batchContext.setProgress(100);
        }

        // Under $set only these fields change, so fields written earlier, such as an
        // errorStackTrace, stay on the document.
        Document update = new Document().append("scheduledJobId", batchContext.getScheduledJobId())
            .append("status", status.toString()).append("fun", fun.toString())
            .append("lastUpdated", new Date()).append("microExecutorId", meId)
            .append("progress", batchContext.getProgress());

        // Add error details if present and status is FAILED
        if (status == FunStatus.FAILED && exception != null) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          exception.printStackTrace(pw);
          update.append("errorStackTrace", sw.toString());
        }

        // With upsert, the first write for a job inserts a document holding jobId from the filter
        // plus the set fields.
        collection.updateOne(Filters.eq("jobId", batchContext.getBatchJobId()),
            new Document("$set", update), new UpdateOptions().upsert(true));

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
        DocumentDatabaseDataSource ds =
            MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
        LOGGER.debug("Updating progress to " + progress + "% for job: " + batchContext.getBatchJobId());
        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        // Keeps the in-memory context in step, so a later trackFun writes the same progress.
        batchContext.setProgress(progress);
        Document update = new Document().append("lastUpdated", new Date()).append("progress", progress);
        collection.updateOne(Filters.eq("jobId", batchContext.getBatchJobId()),
            new Document("$set", update), new UpdateOptions().upsert(true));
      } catch (Exception e) {
        LOGGER.warn("Failed to track progress in MongoDB: " + e.getMessage(), e);
      }
    }
  }

  @Override
  public boolean probe(ExecutionContext context) {
    // Checks the same collection this class writes to.
    return probe(context, COLLECTION_NAME);
  }
}
