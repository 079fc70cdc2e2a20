/*
 * Records batch job state in the fun_executions collection, one document per batch job id, and
 * does nothing for executions that BatchUtils does not treat as batch. Both tracking methods
 * resolve the document data source, take the shared database from BaseMongoDAO and upsert with
 * $set. Each call therefore overwrites only the fields it sends, and a missing job document is
 * created on first write. Errors are logged and swallowed, so tracking never interrupts the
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
     * Delegates with a null exception, so no stack trace is stored even for FAILED.
     */
    public void trackFun(String meId, ExecutionContext executionContext, Fun fun, FunStatus status) {
      trackFun(meId, executionContext, fun, status, null);
  }

    @Override
  public void trackFun(
      String meId,
      ExecutionContext executionContext,
      Fun fun,
      FunStatus status,
      Throwable exception) {

    BatchContext batchContext = executionContext.getBatchContext();
    if (BatchUtils.isBatch(executionContext)) {
      try {
        DocumentDatabaseDataSource ds =
            MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();

        LOGGER.debug(
            "Tracking fun: "
                + fun.toString()
                + " for job: "
                + batchContext.getBatchJobId()
                + " on ME: "
                + meId
                + " with status: "
                + status.toString());

        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        // Set before the update is built, so a completed job is stored with progress 100 whatever
        // trackProgress last wrote.
        if (status == FunStatus.COMPLETED) {
          batchContext.setProgress(100);
        }

        Document update =
            new Document()
                .append("scheduledJobId", batchContext.getScheduledJobId())
                .append("status", status.toString())
                .append("fun", fun.toString())
                .append("lastUpdated", new Date())
                .append("microExecutorId", meId)
                .append("progress", batchContext.getProgress());

        // The stack trace is written only when the status is FAILED and a throwable was given.
        // Otherwise an errorStackTrace from an earlier write is left unchanged, because $set
        // removes nothing.
        if (status == FunStatus.FAILED && exception != null) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          exception.printStackTrace(pw);
          update.append("errorStackTrace", sw.toString());
        }

        // With upsert, a first write inserts a document whose jobId comes from the equality
        // filter, together with the $set fields.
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
  public void trackProgress(ExecutionContext executionContext, int progress) {
    BatchContext batchContext = executionContext.getBatchContext();
    if (BatchUtils.isBatch(executionContext)) {
      try {
        DocumentDatabaseDataSource ds =
            MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();

        LOGGER.debug(
            "Updating progress to " + progress + "% for job: " + batchContext.getBatchJobId());

        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        // The context's progress is updated too, so a later trackFun writes this same value unless
        // its status is COMPLETED.
        batchContext.setProgress(progress);
        // Only lastUpdated and progress are set, so status, fun and the other fields written by
        // trackFun stay as they were.
        Document update =
            new Document().append("lastUpdated", new Date()).append("progress", progress);

        collection.updateOne(
            Filters.eq("jobId", batchContext.getBatchJobId()),
            new Document("$set", update),
            new UpdateOptions().upsert(true));
      } catch (Exception e) {
        LOGGER.warn("Failed to track progress in MongoDB: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Checks the store through BaseMongoDAO.probe against fun_executions, which also ensures the TTL
   * index exists there.
   */
  @Override
  public boolean probe(ExecutionContext context) {
    return probe(context, COLLECTION_NAME);
  }
}
