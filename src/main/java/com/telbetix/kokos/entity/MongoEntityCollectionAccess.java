/*
 * Gives the repositories static access to MongoDB collections through one private instance of
 * BaseMongoDAO, whose inherited getDbInstance is an instance method. Each call resolves the
 * document database data source from MicroExecutorBaseConfiguration before opening the named
 * collection.
 */
package com.telbetix.kokos.entity;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.dao.BaseMongoDAO;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

final class MongoEntityCollectionAccess extends BaseMongoDAO {

    private static final MongoEntityCollectionAccess INSTANCE = new MongoEntityCollectionAccess();

    private MongoEntityCollectionAccess() {
    }

    /**
     * Reads the full collection with no filter; an empty collection yields an empty list.
     */
    static List<Document> listAll(String collectionName) {
        MongoCollection<Document> collection = INSTANCE.collection(collectionName);
        List<Document> docs = new ArrayList<>();
        collection.find().into(docs);
        return docs;
    }

    static Document findByObjectId(String collectionName, String id) {
        // Invalid ids are answered with null before any query, because new ObjectId would throw on
        // them. For a valid id, first() gives null when no document matches.
        if (id == null || id.isBlank() || !ObjectId.isValid(id)) {
            return null;
        }
        return INSTANCE.collection(collectionName).find(Filters.eq("_id", new ObjectId(id))).first();
    }

    private MongoCollection<Document> collection(String collectionName) {
        DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
        MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
        return database.getCollection(collectionName);
    }
}
