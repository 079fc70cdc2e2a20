/*
 * Serves OKFLWLOG entities from the flow_executions MongoDB collection via
 * MongoEntityCollectionAccess, mapping each document with FlowLog.from. Only reads are supported;
 * save, update and delete each throw UnsupportedOperationException.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class FlowLogRepository extends EntityRepository<FlowLog> {

    static final String COLLECTION_NAME = "flow_executions";

    /**
     * Returns the whole collection from listAll for every query; the query argument is not read
     * here.
     */
    @Override
    protected FindResult<FlowLog> executeDataSourceQuery(
            EntityRepositoryContext context, EntityQuery dataSourceQuery) {
        return FindResult.of(listAll());
    }

    /**
     * A null id, an id that is not a valid ObjectId string and an id with no matching document all
     * yield null instead of an exception.
     */
    @Override
    public FlowLog findById(EntityRepositoryContext context, Object id) {
        Document doc = MongoEntityCollectionAccess.findByObjectId(
                COLLECTION_NAME, id != null ? id.toString() : null);
        return FlowLog.from(doc);
    }

    @Override
    public FlowLog save(EntityRepositoryContext context, FlowLog entity) {
        throw new UnsupportedOperationException("OKFLWLOG catalog is read-only");
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) {
        throw new UnsupportedOperationException("OKFLWLOG catalog is read-only");
    }

    @Override
    public FlowLog updateById(EntityRepositoryContext context, Object id, FlowLog entity) {
        throw new UnsupportedOperationException("OKFLWLOG catalog is read-only");
    }

    @Override
    public void close() {
        // Static DAO access
    }

    /**
     * Loads the entire collection into memory, in the order the driver returns it, and drops
     * documents that map to null.
     */
    public List<FlowLog> listAll() {
        List<FlowLog> entities = new ArrayList<>();
        for (Document doc : MongoEntityCollectionAccess.listAll(COLLECTION_NAME)) {
            FlowLog entity = FlowLog.from(doc);
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }
}
