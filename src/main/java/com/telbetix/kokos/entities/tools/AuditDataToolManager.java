package com.telbetix.kokos.entities.tools;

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
 * This class is responsible for managing audits of Mongo.
 */
@SdkTool(
    name = "Audit",
    description = "Audit tool enables write and read operation of audits (a text that describes about an event result).Data are stored in a Mongo database under a collection named \"audit\"; the event object is saved along with the current date.")
public class AuditDataToolManager {

  /**
   * Field that the time-series collection orders on; getAuditList sorts by it and deleteAudit
   * compares dates against it, so all three must agree.
   */
  private static final String VARIABLE_TIME_SERIES_NAME = "createdAt";

  /**
   * The collection is created on the first save and the read and delete paths return null while it
   * is missing.
   */
  private static final String COLLECTION_NAME = "audit";

  private static final Logger LOGGER = LoggerFactory.getLogger(AuditDataToolManager.class.getName());

  private static MongoClient readClient;

  private static String readClientUri;

  private static synchronized MongoClient getReadClient(String uri) {
    // The client of a former URI stays open: lists it returned may still be read through it.
    if (readClient == null || !uri.equals(readClientUri)) {
      readClient = MongoClients.create(uri);
      readClientUri = uri;
    }
    return readClient;
  }

    /**
     * Saves a common audit in base64 format. It parses rhe base 64 into a Mongo document object and saves it on a time series collection named "audit"; if it doesn't exists it gets created before.
     * You need to pass a base64 string representation of the audit object. You can pass any kind of event and inner data.
     *
     * @param eventBase64 the base64 event.
     */
  @SdkToolMethod(
      description = "Saves an event audit passed in base64 string.",
      params = {
          @SdkToolMethod.Param(name = "eventBase64", description = "The base64 event audit.")
      })
    public void saveBase64Audit(String eventBase64) {

    // Each call reads the data source fresh and opens and closes its own client, so no connection
    // outlives a call.
    DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();

    ObjectMapper objectMapper = new ObjectMapper();

    // Both the URI and the database name must be set; otherwise nothing is written and only an
    // info line is logged.
    if (Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {


      try (MongoClient mongoClient = MongoClients.create(ds.getUri())) {


        MongoDatabase database =
            mongoClient.getDatabase(ds.getDatabase());

        // check for collection existence
        List<String> allCollections = database.listCollectionNames().into(new ArrayList<>());
        // Creation happens only when absent, because creating an existing collection would fail;
        // the check and the create are not atomic across concurrent callers.
        if (!allCollections.contains(COLLECTION_NAME)) {
          // create a timeseries collection
          TimeSeriesOptions timeSeriesOptions = new TimeSeriesOptions(VARIABLE_TIME_SERIES_NAME)
              .granularity(TimeSeriesGranularity.SECONDS);
          database.createCollection(COLLECTION_NAME,
              new CreateCollectionOptions().timeSeriesOptions(timeSeriesOptions));

        }

        MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

        byte[] eventBytes = Base64.getDecoder().decode(eventBase64);

        // Decoded with the platform default charset, so non-ASCII text depends on the JVM setting.
        String eventDecoded = new String(eventBytes);

        // The payload must be a JSON object at top level; an array, a scalar, bad JSON or bad
        // Base64 ends up in the catch below and the audit is dropped.
        Map<String, Object> map = objectMapper.readValue(eventDecoded, new TypeReference<Map<String, Object>>() {
        });

        Document documentEvent = new Document();
        map.forEach(documentEvent::append);

        // The timestamp is the server-side time of the save, not any time carried inside the
        // event.
        Document document = new Document(VARIABLE_TIME_SERIES_NAME, new Date())
            .append("event", documentEvent);
        collection.insertOne(document);

      } catch (Exception e) {
        // Errors are logged and swallowed, so a caller cannot tell a failed save from a successful
        // one.
        LOGGER.error(e.getMessage());
      }
    } else {
      LOGGER.info("No system variables were found that were useful for creating a connection to the database");
    }
  }

    /**
     * Find a list of event audits based off the name of the event. It reaches the audits stored into a Mongo collection named "audit";
     * if the collection doesn't exist, no operation occurs.
     * It returns at most 20 audits. They're sorted by descending date.
     *
     * @param eventName the event name.
     * @return the list of event audits.
     */
    @SdkToolMethod(
        description = "Get a list of event audits that matches the specified name.",
        params = {
            @SdkToolMethod.Param(name = "eventName", description = "The event name.")
        },
        returns = "com.mongodb.client.FindIterable<org.bson.Document>")
public FindIterable<Document> getAuditList(String eventName) {


  DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();

  if (Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {

    // One client is shared by all calls and stays open, since the returned iterable reads the audits through it.
    MongoClient mongoClient = getReadClient(ds.getUri());
    try {

      MongoDatabase database =
          mongoClient.getDatabase(ds.getDatabase());


      // check for collection existence
      List<String> allCollections = database.listCollectionNames().into(new ArrayList<>());
      // A missing collection yields null, not an empty result.
      if (!allCollections.contains(COLLECTION_NAME)) {
        return null;
      }

      MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

      // The name is used as a case-insensitive regex, so "login" also matches "userLogin", and
      // regex metacharacters in it are interpreted; a null name returns null.
      return eventName == null ? null : collection.find(Filters.regex("event.eventType", eventName, "i"))
          .sort(Sorts.descending(VARIABLE_TIME_SERIES_NAME)).limit(20);

    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    }
  } else {
    LOGGER.info("No system variables were found that were useful for creating a connection to the database");
  }


        // Null is returned for missing configuration, a missing collection, a null name, or any
        // exception.
        return null;
    }

    /**
     * Deletes audits of each given level older than that level's date; a result is sent only when
     * the configuration and collection exist.
     */
    @SdkToolMethod(
        description = "Deletes some event audits based off the result (success, failure, unauthorized) and its date.",
        params = {
            @SdkToolMethod.Param(name = "dates", description = "A map that describes the relation between event result and the date it occurred.",
                type = "java.util.Map<com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData,java.util.Date>")
        },
        returns = " com.mongodb.client.result.DeleteResult"
    )
    public DeleteResult deleteAudit(Map<TelbetixBusinessLevelData, Date> dates) {


      DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();


      if (Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {


        try (MongoClient mongoClient = MongoClients.create(ds.getUri())) {

          MongoDatabase database =
              mongoClient.getDatabase(ds.getDatabase());

          // check for collection existence
          List<String> allCollections = database.listCollectionNames().into(new ArrayList<>());
          // A missing collection yields null rather than a DeleteResult with zero deletions.
          if (!allCollections.contains(COLLECTION_NAME)) {
            return null;
          }

          MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);

          List<Bson> filters = new ArrayList<>();


          // one filter per level: audits of that level older than the given date
          dates.forEach((level, date) -> filters.add(Filters.and(
              Filters.eq("event.data.meta.level", level),
              Filters.lt(VARIABLE_TIME_SERIES_NAME, date))));

          // Each map entry contributes one alternative, so an audit is deleted if it matches any
          // of them; an empty map gives an $or with no clauses.
          return collection.deleteMany(Filters.or(filters));

        } catch (Exception e) {
          LOGGER.error(e.getMessage());
          // Unlike the save and get methods, failures here are rethrown after logging.
          throw e;
        }
      } else {
        LOGGER.info("No system variables were found that were useful for creating a connection to the database");
      }


      return null;
    }
}
