/*
 * Stores audit events in a MongoDB time-series collection and reads or deletes them, using the
 * document database URI and database name from the shared configuration singleton. Saving creates
 * the collection on first use, with createdAt as the time field at seconds granularity. It then
 * inserts a document holding the current date and the decoded event under "event". Listing filters
 * on event.eventType, and deleting filters on event.data.meta.level together with createdAt. Both
 * return null when the collection does not exist yet. Save and list only log failures, while
 * delete logs and then rethrows them.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.tools;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.result.DeleteResult;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save and delete open and close their own MongoDB client per call, while audit lists use a shared
 * client kept open for the configured URI, so the returned results can still be iterated. Without
 * both a URI and a database name each method only logs and does nothing.
 */
@SdkTool(name = "Audit", description =
        "Audit tool enables write and read operation of audits (a text that describes about an event result)." +
                "Data are stored in a Mongo database under a collection named \"audit\"; " +
                "the event object is saved along with the current date.")
public class AuditDataToolManager {
    /**
     * Time field of the collection; it is also the sort key for lists and the cutoff field for
     * deletes.
     */
    private static final String VARIABLE_TIME_SERIES_NAME = "createdAt";
    private static final String COLLECTION_NAME = "audit";
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditDataToolManager.class.getName());
    /**
     * Shared client for audit lists. It is replaced whenever a different URI is requested and is
     * accessed only through the synchronized getter.
     */
    private static MongoClient auditListClient;
    private static String auditListClientUri;

    /**
     * Creates a client on first use, or when the requested URI differs from the cached one, and
     * reuses it otherwise. Synchronization keeps concurrent callers from each creating a client
     * for the same URI.
     */
    private static synchronized MongoClient getAuditListClient(final String uri) {
        if (auditListClient == null || !uri.equals(auditListClientUri)) {
            auditListClient = MongoClients.create(uri);
            auditListClientUri = uri;
        }
        return auditListClient;
    }

    /**
     * Decodes the base64 text into a JSON object and stores its top-level entries as the event
     * subdocument. Decoding, parsing and database failures are only logged, so the caller gets no
     * sign that nothing was saved.
     */
    @SdkToolMethod(description = "Saves an event audit passed in base64 string.", params = {
            @SdkToolMethod.Param(name = "eventBase64", description = "The base64 event audit.")
    })
    public void saveBase64Audit(final String eventBase64) {
        final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance()
                .getDocumentDBDataSource();

        final ObjectMapper objectMapper = new ObjectMapper();
        if (Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {
            try (final MongoClient mongoClient = MongoClients.create(ds.getUri())) {

                final MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());
                // The collection has to be created explicitly as time series, because insertOne
                // into a missing collection would create an ordinary one without the time field
                // settings.
                if (!database.listCollectionNames().into(new ArrayList<>()).contains(COLLECTION_NAME)) {
                    final TimeSeriesOptions timeSeriesOptions = new TimeSeriesOptions(
                            VARIABLE_TIME_SERIES_NAME).granularity(TimeSeriesGranularity.SECONDS);
                    final CreateCollectionOptions createCollectionOptions =
                            new CreateCollectionOptions()
                                    .timeSeriesOptions(timeSeriesOptions);
                    database.createCollection(COLLECTION_NAME, createCollectionOptions);
                }
                final MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);
                final byte[] eventBytes = Base64.getDecoder().decode(eventBase64);
                // The bytes are read with the platform default charset.
                final String eventDecoded = new String(eventBytes);
                final Map<String, Object> map =
                        objectMapper.readValue(eventDecoded, new TypeReference<Map<String, Object>>() {
                        });
                final Document documentEvent = new Document();
                // Each top-level JSON entry becomes one field of the event subdocument, and nested
                // values stay as Jackson parsed them.
                map.forEach(documentEvent::append);
                final Document document =
                        new Document(VARIABLE_TIME_SERIES_NAME, new Date()).append("event", documentEvent);
                collection.insertOne(document);
            } catch (final Exception e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            LOGGER.info("No system variables were found that were useful for creating a connection to the database");
        }
    }

    /**
     * Returns null when the configuration is missing, the collection does not exist, eventName is
     * null, or an exception occurs. The name is matched as a case-insensitive regular expression,
     * so any event type containing it matches and regex characters keep their meaning. Example:
     * "login" matches LOGIN_FAILED.
     */
    @SdkToolMethod(description = "Get a list of event audits that matches the specified name.", returns = "com.mongodb.client.FindIterable<org.bson.Document>", params = {
            @SdkToolMethod.Param(name = "eventName", description = "The event name.")
    })
    public FindIterable<Document> getAuditList(String eventName) {
        final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance()
                .getDocumentDBDataSource();

        if (Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {
            try {
                final MongoClient mongoClient = getAuditListClient(ds.getUri());

                final MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());

                if (!database.listCollectionNames().into(new ArrayList<>()).contains(COLLECTION_NAME)) {
                    return null;
                }

                final MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

                if (eventName == null) {
                    return null;
                }

                Bson filter = Filters.regex("event.eventType", eventName, "i");
                // Newest first, at most 20 documents. The iterable relies on the shared client,
                // which stays open so the caller can iterate it later.
                return collection.find(filter).sort(Sorts.descending(VARIABLE_TIME_SERIES_NAME)).limit(20);
            } catch (final Exception e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            LOGGER.info(
                    "No system variables were found that were useful for creating a connection to the database");
        }
        return null;
    }

    /**
     * Deletes documents that match any map entry, meaning a level equal to the entry's key and
     * createdAt before that entry's date. Example: {FAILURE: day D} removes failure audits older
     * than D and keeps every other audit.
     */
    @SdkToolMethod(description = "Deletes some event audits based off the result (success, failure, unauthorized) and its date.", returns = " com.mongodb.client.result.DeleteResult", params = {
            @SdkToolMethod.Param(name = "dates", description = "A map that describes the relation between event result and the date it occurred.", type = "java.util.Map<com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData,java.util.Date>")
    })
    public DeleteResult deleteAudit(Map<TelbetixBusinessLevelData, Date> dates) {
        final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance()
                .getDocumentDBDataSource();

        if (Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {
            try (final MongoClient mongoClient = MongoClients.create(ds.getUri())) {
                final MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());

                if (!database.listCollectionNames().into(new ArrayList<>()).contains(COLLECTION_NAME)) {
                    return null;
                }
                final MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);
                final List<Bson> filters = new ArrayList<>();
                dates.forEach((level, date) -> {
                    filters.add(Filters.and(
                            Filters.eq("event.data.meta.level",
                                    level),
                            Filters.lt(VARIABLE_TIME_SERIES_NAME, date)
                    ));
                });

                final Bson finalFilter = Filters.or(filters);
                return collection.deleteMany(finalFilter);
            } catch (final Exception e) {
                LOGGER.error(e.getMessage());
                // This rethrow needs no throws clause, since the try body throws only unchecked
                // exceptions.
                throw e;
            }

        } else {
            LOGGER.info(
                    "No system variables were found that were useful for creating a connection to the database");
        }
        // Reached only when the URI or the database name is missing.
        return null;
    }

}
