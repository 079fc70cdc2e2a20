/*
 * Stores entity definitions in the "entity_definitions" collection, one document per app and
 * entity class, with top-level app and definition fields. load, store and delete each open their
 * own client from the global document database settings and close it before returning. They all
 * find the target document with the same filter, built from the app and from a type and parameter
 * split out of the entity class. store calls load first and uses the result to choose between
 * insert and update. A Jackson mapper, fetched once from the entity configuration and then cached,
 * converts between definitions and JSON in both directions.
 */
package com.telbetix.kokos.entities.dao.document;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.telbetix.kokos.entities.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.entities.dao.AbstractExternalEntityDefinionDAO;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import org.bson.Document;

public class MongoExternalEntityDefinitionDAO extends AbstractExternalEntityDefinionDAO {

    /**
     * Filled on first use by getObjectMapper and then reused by every marshal and unmarshal call.
     */
    private static ObjectMapper OBJECT_MAPPER = null;

    /**
     * Gives the stored JSON its shape. The field names app and definition must match the "app",
     * "definition.type" and "definition.parameter" paths used in getQueryToFindDocument.
     */
    private static class EntityDefinitionDocument {
        private String app;
        private WanderlustEntityDefinition definition;

        public String getApp() {
            return app;
        }

        public void setApp(String app) {
            this.app = app;
        }

        public WanderlustEntityDefinition getDefinition() {
            return definition;
        }

        public void setDefinition(WanderlustEntityDefinition definition) {
            this.definition = definition;
        }
    }

    @Override
    public WanderlustEntityDefinition load(String app, String entityClass) throws Exception {
        try (final MongoClient mongoClient = MongoClients.create(MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getUri())) {
            final MongoCollection<Document> collection = getCollection(mongoClient, MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getDatabase());
            final Document query = getQueryToFindDocument(app, entityClass);
            try (final MongoCursor<Document> cursor = collection.find(query).cursor()) {
                Document foundDoc = null;
                // Reads at most two documents. Zero matches returns null, one match is returned,
                // and a second match throws before anything is unmarshalled.
                while (cursor.hasNext()) {
                    if (foundDoc != null) {
                        throw new Exception(String.format("There are duplicated definitions for entity %s", entityClass));
                    }
                    foundDoc = cursor.next();
                }
                if (foundDoc != null) {
                    // Goes through JSON so that the configured mapper, not the BSON codec,
                    // rebuilds the definition.
                    return unmarshal(foundDoc.toJson());
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public long store(String app, WanderlustEntityDefinition entityDefinition) throws Exception {
        try (final MongoClient mongoClient = MongoClients.create(MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getUri())) {
            final MongoCollection<Document> collection = getCollection(mongoClient, MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getDatabase());
            // This load opens a second client and fails on duplicate definitions before any write
            // happens.
            final WanderlustEntityDefinition entityDefinitionFound = load(app, entityDefinition.getEntityClass());
            if (entityDefinitionFound == null) {
                collection.insertOne(Document.parse(marshal(entityDefinition, app)));
                // An insert reports 1, and an update reports the matched count. Because load found
                // the document, that count should be 1.
                return 1;
            } else {
                // $set with the whole marshalled document replaces the app and definition fields
                // and leaves other fields, such as _id, in place.
                final Document updateDocument = new Document("$set", Document.parse(marshal(entityDefinition, app)));
                return collection
                        .updateOne(getQueryToFindDocument(app, entityDefinition.getEntityClass()), updateDocument)
                        .getMatchedCount();
            }
        }
    }

    @Override
    public long delete(String app, String entityClass) throws Exception {
        try (final MongoClient mongoClient = MongoClients.create(MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getUri())) {
            final MongoCollection<Document> collection = getCollection(mongoClient, MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getDatabase());
            // Removes at most one matching document and returns 0 when nothing matches.
            return collection
                    .deleteOne(getQueryToFindDocument(app, entityClass))
                    .getDeletedCount();
        }
    }

    private MongoCollection<Document> getCollection(final MongoClient client, final String dataBase) {
        return client
                .getDatabase(dataBase)
                .getCollection("entity_definitions");
    }

    private Document getQueryToFindDocument(final String app, final String entityClass) {
        // The first two characters are the type and the rest is the parameter. Example: "ABxyz"
        // gives type "AB" and parameter "xyz". "AB" gives "AB" and the literal string "null". "A"
        // gives "A" and "null".
        final String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        final String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "null";

        final Document filter = new Document();
        filter.append("app", app);
        filter.append("definition.type", entityType);
        filter.append("definition.parameter", entityParameter);
        return filter;
    }

    /**
     * Synchronized so that concurrent first calls check and fill the cached mapper one at a time.
     */
    private static synchronized ObjectMapper getObjectMapper() {
        if (OBJECT_MAPPER == null) {
            OBJECT_MAPPER = KokosTelbetixEntityConfiguration.getInstance().getJsonEntityDefinitionMapper();
        }
        return OBJECT_MAPPER;
    }

    /**
     * Copies the definition through the mapper before wrapping it, so the document that gets
     * written comes from an independent instance.
     */
    public static String marshal(final WanderlustEntityDefinition entityDefinition, final String app) throws Exception {
        // clone a deep Object
        final WanderlustEntityDefinition clonedEntity = getObjectMapper().readValue(getObjectMapper().writeValueAsString(entityDefinition), WanderlustEntityDefinition.class);
        final EntityDefinitionDocument doc = new EntityDefinitionDocument();
        doc.setApp(app);
        doc.setDefinition(clonedEntity);
        return getObjectMapper().writeValueAsString(doc);
    }

    public static WanderlustEntityDefinition unmarshal(String json) throws Exception {
        // The app field is read into the wrapper but discarded; only the definition is returned.
        final EntityDefinitionDocument doc = getObjectMapper().readValue(json, EntityDefinitionDocument.class);
        return doc.getDefinition();
    }
}
