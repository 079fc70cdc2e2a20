/*
 * Loads, stores and deletes entity definitions in the "entity_definitions" collection of the
 * configured document database. Each stored document wraps a definition with its owning app, and
 * all three operations find it by app plus the definition's type and parameter. Every public call
 * opens its own MongoClient from the configured URI and closes it on return. store calls load
 * first to choose between insert and update. marshal and unmarshal convert between a definition
 * and the JSON wrapper through one cached ObjectMapper.
 */
package com.telbetix.kokos.entities.dao.document;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.telbetix.kokos.entities.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.entities.dao.AbstractExternalEntityDefinionDAO;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import org.bson.Document;

/**
 * MongoDB implementation to load Entityt Definitions from external sources
 */
public class MongoExternalEntityDefinitionDAO extends AbstractExternalEntityDefinionDAO {

  /**
   * Set by getObjectMapper on first use, then shared by marshal and unmarshal.
   */
  private static ObjectMapper OBJECT_MAPPER;

  @Override
  public EntityDefinition load(String app, String type, String parameter) throws Exception {

    try (MongoClient mongoClient = MongoClients
        .create(MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri());) {

      MongoCollection<Document> collection = getCollection(mongoClient,
          MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getDatabase());

      Document query = getQueryToFindDocument(app, type, parameter);

      try (MongoCursor<Document> cursor = collection.find(query).cursor()) {
        Document foundDoc = null;
        // A second match while foundDoc is already set throws, so load returns a definition only
        // when exactly one document matches, and null when none does.
        while (cursor.hasNext()) {

          if (foundDoc != null)
            throw new Exception(
                String.format("There are duplicated definitions for entity %s%s", type, parameter));
          else
            foundDoc = cursor.next();

        }
        if (foundDoc != null)
          return unmarshal(foundDoc.toJson());
        else
          return null;
      }
    }
  }

  @Override
  public long store(String app, EntityDefinition entityDefinition) throws Exception {
    try (MongoClient mongoClient = MongoClients
        .create(MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri());) {
      MongoCollection<Document> collection = getCollection(mongoClient,
          MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getDatabase());
      // load opens a second client of its own and throws on duplicate matches, which also aborts
      // the store.
      EntityDefinition entityDefinitionFound = load(app, entityDefinition.getType(), entityDefinition.getParameter());
      if (entityDefinitionFound == null) {
        collection.insertOne(Document.parse(marshal(entityDefinition, app)));
        // An insert reports 1; the update branch reports the matched count, 1 when the document
        // found by load still matches.
        return 1;
      } else {
        // $set with the whole wrapper overwrites the app and definition fields of the existing
        // document and leaves its other fields, such as _id, in place.
        Document updateDocument = new Document().append("$set", Document.parse(marshal(entityDefinition, app)));
        return collection.updateOne(
            getQueryToFindDocument(app, entityDefinition.getType(), entityDefinition.getParameter()), updateDocument)
            .getMatchedCount();
      }
    }
  }

  @Override
  public long delete(String app, String type, String parameter) throws Exception {
    try (MongoClient mongoClient = MongoClients
        .create(MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri());) {
      MongoCollection<Document> collection = getCollection(mongoClient,
          MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getDatabase());
      // deleteOne removes at most one matching document, so the result is 0 or 1.
      return collection.deleteOne(getQueryToFindDocument(app, type, parameter)).getDeletedCount();
    }
  }

  private MongoCollection<Document> getCollection(MongoClient client, String dataBase) {
    return client.getDatabase(dataBase).getCollection("entity_definitions");
  }

  /**
   * Build a MongoDB document to retrieve the requested data
   * 
   * @param app owning application
   * @param type excpected entity type
   * @param parameter excpected entity parameter
   * @return a document to use as a query
   */
  private Document getQueryToFindDocument(String app, String type, String parameter) {
    Document filter = new Document();
    filter.append("app", app);
    // These dotted keys match fields nested in the definition object that marshal writes inside
    // the wrapper.
    filter.append("definition.type", type);
    filter.append("definition.parameter", parameter);
    return filter;
  }

  /**
   * Synchronized so that concurrent first calls fetch the mapper from configuration only once.
   */
  private synchronized static ObjectMapper getObjectMapper() {
    if (OBJECT_MAPPER == null) {
      OBJECT_MAPPER = KokosTelbetixEntityConfiguration.getInstance().getJsonEntityDefinitionMapper();
    }
    return OBJECT_MAPPER;
  }

  /**
   * Add wrapper informations
   * 
   * @param entityDefinition original entity definition
   * @param app owning application
   * @return a string ready to be stored as a Json
   * @throws Exception for severe problems with json converting
   */
  public static String marshal(EntityDefinition entityDefinition, String app) throws Exception {

    // Writing the definition out and reading it back through the same mapper gives a new object,
    // so the wrapper does not hold the caller's instance.
    EntityDefinition clonedEntity = getObjectMapper()
        .readValue(getObjectMapper().writeValueAsString(entityDefinition), EntityDefinition.class);

    EntityDefinitionDocument doc = new EntityDefinitionDocument();
    doc.setApp(app);
    doc.setDefinition(clonedEntity);

    return getObjectMapper().writeValueAsString(doc);

  }

  /**
   * Remove wrappere informaitons
   * 
   * @param json Stored json
   * @return a deserilized entity definition
   * @throws Exception for severe problems with json converting
   */
  public static EntityDefinition unmarshal(String json) throws Exception {
    // Reads the app-and-definition wrapper and returns only the definition, dropping the app.
    EntityDefinitionDocument doc = getObjectMapper().readValue(json, EntityDefinitionDocument.class);

    return doc.getDefinition();
  }

  /**
   * Document wrappre used when storing a entity definition
   */
  private static class EntityDefinitionDocument {

    private String app;
    private EntityDefinition definition;

    public String getApp() {
      return app;
    }

    public void setApp(String app) {
      this.app = app;
    }

    public EntityDefinition getDefinition() {
      return definition;
    }

    public void setDefinition(EntityDefinition definition) {
      this.definition = definition;
    }
  }

}
