/*
 * Serves OKBCHLOG entities from the fun_executions MongoDB collection through
 * MongoEntityCollectionAccess, converting each document with BatchLog.from. Reads are supported,
 * while save, update and delete each throw UnsupportedOperationException.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class BatchLogRepository extends EntityRepository<BatchLog> {

    static final String COLLECTION_NAME = "fun_executions";

    /**
     * Answers every query with the whole collection from listAll; the query argument is not read
     * here.
     */
    @Override
    protected FindResult<BatchLog> executeDataSourceQuery(
            EntityRepositoryContext context, EntityQuery dataSourceQuery) {
        return FindResult.of(listAll());
    }

    /**
     * A null id is passed on as null, and findByObjectId rejects any id that is not a valid
     * ObjectId string. Both cases, like an id with no matching document, return null instead of
     * throwing.
     */
    @Override
    public BatchLog findById(EntityRepositoryContext context, Object id) {
        Document doc = MongoEntityCollectionAccess.findByObjectId(
                COLLECTION_NAME, id != null ? id.toString() : null);
        return BatchLog.from(doc);
    }

    @Override
    public BatchLog save(EntityRepositoryContext context, BatchLog entity) {
        throw new UnsupportedOperationException("OKBCHLOG catalog is read-only");
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) {
        throw new UnsupportedOperationException("OKBCHLOG catalog is read-only");
    }

    @Override
    public BatchLog updateById(EntityRepositoryContext context, Object id, BatchLog entity) {
        throw new UnsupportedOperationException("OKBCHLOG catalog is read-only");
    }

    @Override
    public void close() {
        // Static DAO access
    }

    /**
     * Loads every document of the collection into memory and converts them in the order the driver
     * returns them. Documents that map to null are skipped.
     */
    public List<BatchLog> listAll() {
        List<BatchLog> entities = new ArrayList<>();
        for (Document doc : MongoEntityCollectionAccess.listAll(COLLECTION_NAME)) {
            BatchLog entity = BatchLog.from(doc);
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }
}
