/*
 * Serves a read-only list of KokosObject values built from the entity classes in the
 * EntityRegistry singleton. executeDataSourceQuery walks every registry entry except the one keyed
 * "OG", asks each entity class for its definitions in the caller's execution context, and converts
 * each definition with KokosObject.fromEntityDefinition. The query argument is not read, so every
 * call rebuilds the full list. findById reuses that listing and scans it. Save, delete and update
 * throw RepositoryMethodNotSupported.
 */
package com.telbetix.kokos.sdk.repository;

import com.telbetix.kokos.sdk.entity.EntityRegistry;
import com.telbetix.kokos.sdk.entity.EntityRegistryEntry;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryMethodNotSupported;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.model.KokosObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KokosObjectRepository extends EntityRepository<KokosObject> {

    @Override
    protected FindResult<KokosObject> executeDataSourceQuery(EntityRepositoryContext context, EntityQuery dataSourceQuery) throws RepositoryException {
        List<KokosObject> result = new ArrayList<>();
        // The list is rebuilt from the registry on each call and nothing is cached, so definitions
        // added to the registry show up on the next query.
        for (Map.Entry<String, EntityRegistryEntry<? extends EntityInterface>> entry : EntityRegistry.getInstance().getRegistry().entrySet()) {
            // Entries registered under the key "OG" are left out of the listing and so can never
            // be returned by findById.
            if (!entry.getKey().equals("OG")) {
                for (EntityDefinition def : entry.getValue().getEntityClass().getEntityDefinitions(context.getExecutionContext())) {
                    result.add(KokosObject.fromEntityDefinition(def));
                }
            }
        }
        return FindResult.of(result);
    }

    /**
     * Utilizza executeDataSourceQuery e recupera il KokosObject con l'id indicato
     */
    @Override
    public KokosObject findById(EntityRepositoryContext context, Object id) throws RepositoryException {
        // EntityQuery.none() is passed only to satisfy the signature; the full list is built and
        // then scanned linearly.
        Iterator<KokosObject> all = executeDataSourceQuery(context, EntityQuery.none()).iterator();
        while (all.hasNext()) {
            KokosObject kokosObject = all.next();
            // The first object whose id equals the requested id wins; matching relies on equals,
            // so the id must be of the same type as the one getId returns.
            if (kokosObject.getId().equals(id)) {
                return kokosObject;
            }
        }
        // A missing id yields null rather than an exception.
        return null;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public KokosObject save(EntityRepositoryContext context, KokosObject entity) throws RepositoryException {
        throw new RepositoryMethodNotSupported();
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
        throw new RepositoryMethodNotSupported();
    }

    @Override
    public KokosObject updateById(EntityRepositoryContext context, Object id, KokosObject entity) throws RepositoryException {
        throw new RepositoryMethodNotSupported();
    }
}
