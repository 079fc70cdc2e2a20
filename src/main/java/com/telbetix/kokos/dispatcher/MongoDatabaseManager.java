package com.telbetix.kokos.dispatcher;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;

import org.bson.Document;

/**
 * Copies one MongoDB collection into another and drops the source only when the copy matches in
 * document count.
 */
public class MongoDatabaseManager {

    public static void migrateCollection(String sourceDBUri, String sourceDBName, String sourceCollectionName, String targetDBUri,
                                         String targetDBName, String targetCollectionName) {

        // A null URI on either side makes the whole migration a silent no-op; names are not
        // checked here.
        if (sourceDBUri == null || targetDBUri == null) {
            return;
        }

        // Both clients are closed on every exit path, including the early returns below.
        try (MongoClient sourceClient = MongoClients.create(sourceDBUri)) {
            try (MongoClient targetClient = MongoClients.create(targetDBUri)) {
                MongoDatabase sourceDb = sourceClient.getDatabase(sourceDBName);
                MongoDatabase targetDb = targetClient.getDatabase(targetDBName);

                MongoCollection<Document> sourceCollection = sourceDb.getCollection(sourceCollectionName);
                MongoCollection<Document> targetCollection = targetDb.getCollection(targetCollectionName);

                // Vérifier l'existence et la non-vacuité de la collection source
                if (!doesCollectionExistAndIsNotEmpty(sourceDb, sourceCollectionName)) {
                    // Nothing to migrate: a missing or empty source leaves the target untouched.
                    return;
                }

                // Vérifier la non-existence ou la vacuité de la collection cible
                if (doesCollectionExistAndIsNotEmpty(targetDb, targetCollectionName)) {
                    // A target that already holds documents blocks the copy, so a rerun never
                    // duplicates or mixes data.
                    return;
                }

                // Transférer les documents
                for (Document doc : sourceCollection.find()) {
                    // One insert per document; a failure partway leaves a partial target and the
                    // source intact, and the next run then stops at the non-empty target check.
                    targetCollection.insertOne(doc);
                }

                // Vérifier que le nombre de documents est le meme
                long sourceCount = sourceCollection.countDocuments();
                long targetCount = targetCollection.countDocuments();

                // Suppression de la collection source si le nombre de documents est le même
                if (sourceCount == targetCount) {
                    // The source is removed only when counts are equal, e.g. 120 read and 120 in
                    // the target; a mismatch keeps both collections.
                    sourceCollection.drop();
                }
            }
        }
    }

    /**
     * Returns false both when the collection is absent and when it has zero documents.
     */
    private static boolean doesCollectionExistAndIsNotEmpty(MongoDatabase db, String collectionName) {
        // Vérifier l'existence de la collection
        boolean collectionExist = db.listCollectionNames().into(new ArrayList<>()).contains(collectionName);

        if (!collectionExist) {
            return false;
        }

        MongoCollection<Document> collection = db.getCollection(collectionName);
        long sourceCount = collection.countDocuments();

        // Vérifier que la collection est non vide
        if (sourceCount == 0) {
            return false;
        }

        return true;
    }

}
