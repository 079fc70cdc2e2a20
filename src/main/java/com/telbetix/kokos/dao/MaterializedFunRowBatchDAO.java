package com.telbetix.kokos.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Sorts;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.dao.BaseMongoDAO;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Access Object responsible for storing and retrieving table rows
 * associated with materialized function executions.
 */
public class MaterializedFunRowBatchDAO extends BaseMongoDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterializedFunRowBatchDAO.class);
    private static final String COLLECTION_NAME = "materialized_fun_row_batches";
    private static final long DEFAULT_TTL_SECONDS = 28800L; // 8 hours
    /**
     * 5 MiB, or 5242880 bytes, keeps each batch document well under MongoDB's 16 MiB document
     * limit, even with rows stored as strings and the extra fields.
     */
    private static final int MAX_BATCH_BYTES = 5 * 1024 * 1024;

    private MongoCollection<Document> getCollection() {
        DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
        MongoDatabase db = getDbInstance(ds.getUri(), ds.getDatabase());
        return db.getCollection(COLLECTION_NAME);
    }

    /**
     * Persists a table result into MongoDB.
     * <p>Rows are serialized and grouped into batch documents whose serialized size
     * stays below {@link #MAX_BATCH_BYTES}.</p>
     *
     * @param jobKey The job key
     * @param table    The TelbetixDataTable to persist.
     */
    public void persistTableResult(final String jobKey, final TelbetixDataTable table) {
        final List<String> buffer = new ArrayList<>();
        int batchIndex = 0;
        int currentBatchBytes = 0;
        final ObjectWriter mapper = ObjectMapperWrapper.getWriter();
        for (final TelbetixDataRow row : table.getRows()) {
            try {
                byte[] serialized = mapper.writeValueAsBytes(row);
                int rowSize = serialized.length;
                // The batch is flushed before adding a row that would reach the limit. A single
                // row of 5 MiB or more still gets a batch of its own, because an empty buffer is
                // flushed first and the row is then added.
                if ((currentBatchBytes + rowSize) >= MAX_BATCH_BYTES) {
                    // With an empty buffer, for example when the first row alone is too large,
                    // this inserts a batch with no rows and still uses up an index.
                    insertRowBatch(jobKey, batchIndex++, buffer);
                    buffer.clear();
                    currentBatchBytes = 0;
                }
                // new String uses the platform default charset, so the stored JSON text depends on
                // the JVM's encoding.
                buffer.add(new String(serialized));
                currentBatchBytes += rowSize;
            } catch (JsonProcessingException e) {
                // A row that fails to serialize is dropped, and the rest of the table is still
                // stored.
                LOGGER.warn("Failed to serialize row for job {}: {}", jobKey, e.getMessage(), e);
            }
        }
        if (!buffer.isEmpty()) {
            // The remaining rows go into the final batch, so an empty table stores no batches at
            // all.
            insertRowBatch(jobKey, batchIndex, buffer);
        }
    }

    private void insertRowBatch(final String jobKey, final int batchIndex, final List<String> rows) {
        try {
            // Each batch gets its own lastExecution timestamp, so batches of one job can expire at
            // slightly different times.
            getCollection().insertOne(new Document()
                    .append("jobKey", jobKey)
                    .append("batchIndex", batchIndex)
                    .append("rows", rows)
                    .append("lastExecution", LocalDateTime.now(ZoneOffset.UTC)));
        } catch (Exception e) {
            LOGGER.warn("Failed to insert batch {} for job {}: {}", batchIndex, jobKey, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Retrieves all batches for a given job key, sorted by batchIndex.
     *
     * @param jobKey The job key to search for.
     * @return Iterable of Document.
     */
    public FindIterable<Document> findBatchesByJobKey(final String jobKey) {
        // Sorting by batchIndex gives back the rows in the same order persistTableResult wrote
        // them.
        return getCollection().find(Filters.eq("jobKey", jobKey)).sort(Sorts.ascending("batchIndex"));
    }

    /**
     * Streams all TelbetixDataRow objects for a given materialized function job.
     * Reads batch records from MongoDB, extracts the "rows" array,
     * deserializes each row and delivers it to the specified Consumer.
     *
     * @param jobKey      The job key to search for.
     * @param rowConsumer The consumer that will process each TelbetixDataRow.
     */
    public void streamRows(final String jobKey, final Consumer<TelbetixDataRow> rowConsumer) {
        ObjectReader mapper = ObjectMapperWrapper.getReader();
        for (Document batch : findBatchesByJobKey(jobKey)) {
            // A batch with no rows field is skipped and not treated as an error.
            final List<String> rows = batch.getList("rows", String.class);
            if (rows != null) {
                for (String rowJson : rows) {
                    try {
                        TelbetixDataRow row = mapper.readValue(rowJson, TelbetixDataRow.class);
                        rowConsumer.accept(row);
                    } catch (IOException e) {
                        // A row that cannot be deserialized is skipped; the consumer still
                        // receives all the other rows.
                        LOGGER.warn("Failed to deserialize row for job {}: {}", jobKey, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Deletes all row batches for a given job key.
     *
     * @param jobKey The job key to delete.
     */
    public void deleteByJobKey(final String jobKey) {
        getCollection().deleteMany(Filters.eq("jobKey", jobKey));
    }

    @Override
    public void createTTLIndex(MongoCollection<Document> collection) {
        boolean exists = false;
        for (Document index : collection.listIndexes()) {
            Document key = (Document) index.get("key");
            if (key != null && key.equals(new Document("lastExecution", 1))) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // Expires batches 8 hours after their lastExecution, matching the job collection's
            // TTL.
            collection.createIndex(new Document("lastExecution", 1), new IndexOptions().expireAfter(DEFAULT_TTL_SECONDS, TimeUnit.SECONDS));
        }
    }

    /**
     * Called on every probe; createIndex does nothing when an identical index already exists.
     */
    public void createJobKeyIndex(MongoCollection<Document> collection) {
        collection.createIndex(new Document("jobKey", 1));
    }

    /**
     * Checks the connection to the database and creates the jobKey and TTL indexes.
     *
     * @return {@code true} if configured correctly, {@code false} if any problem occurs.
     */
    public boolean probe() {
        try {
            final MongoCollection<Document> collection = getCollection();
            createJobKeyIndex(collection);
            createTTLIndex(collection);
            return true;
        } catch (Exception e) {
            LOGGER.warn("RowBatchDAO probe failed: {}", e.getMessage(), e);
            return false;
        }
    }
}
