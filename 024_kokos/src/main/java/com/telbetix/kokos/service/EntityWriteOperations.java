/*
 * Carries out insert, update and delete requests against the entity manager, always within the
 * single repository context given at construction. For insert and update, a new entity is first
 * filled from the payload's before map and then overlaid with its after map. Each operation checks
 * whether the entity exists by id before it writes. Values are converted per attribute by the
 * converter manager, and a key whose conversion fails is skipped rather than aborting the write.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.updatedatatable.UpdateDataTablePayload;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EntityWriteOperations {

    private static final Logger LOG = LoggerFactory.getLogger(EntityWriteOperations.class);

    private final EntityManager<EntityInterface> entityManager;
    private final EntityRepositoryContext repositoryContext;

    EntityWriteOperations(EntityManager<EntityInterface> entityManager, EntityRepositoryContext repositoryContext) {
        this.entityManager = entityManager;
        this.repositoryContext = repositoryContext;
    }

    /**
     * Because the after values are applied on top of the before values, keys in the after map win,
     * and the id tested for duplicates is the one left after both maps are applied.
     */
    void executeInsert(UpdateDataTablePayload payload) throws Exception {
        EntityInterface toInsert = prepareEntity(payload.getBefore());
        insert(toInsert, payload.getAfter());
    }

    void executeUpdate(UpdateDataTablePayload payload) throws Exception {
        EntityInterface toUpdate = prepareEntity(payload.getBefore());
        update(toUpdate, payload.getAfter());
    }

    /**
     * A null from findById also covers a repository error during lookup, so a failed lookup is
     * reported as not found and nothing is deleted.
     */
    void executeDelete(Object id) throws Exception {
        if(findById(id) == null) {
            throw new EntityNotFoundException(String.format("Entity with id %s not found for deletion", id));
        }
        entityManager.deleteById(repositoryContext, id);
    }

    private EntityInterface prepareEntity(Map<String, String> beforeValues) {
        EntityInterface entity = entityManager.newInstance();
        applyValues(entityManager.getDefinition(), entity, beforeValues);
        return entity;
    }

    private void insert(EntityInterface toInsert, Map<String, String> afterValues) throws Exception {
        applyValues(entityManager.getDefinition(), toInsert, afterValues);
        Object toInsertId = getEntityId(toInsert);
        if(findById(toInsertId) != null) {
            throw new IllegalArgumentException(String.format("Entity with id %s already exists", toInsertId));
        }
        entityManager.create(repositoryContext, toInsert);
    }

    /**
     * The id is taken from the before values and must exist. The after map may not change it:
     * before id a1 with after id a2 throws, while an after map without the id key keeps a1. The
     * write is keyed by the original id.
     */
    private void update(EntityInterface toUpdate, Map<String, String> afterValues) throws Exception {
        Object beforeId = getEntityId(toUpdate);
        if(findById(beforeId) == null) {
            throw new EntityNotFoundException(String.format("Entity with id %s not found for update", beforeId));
        }
        applyValues(entityManager.getDefinition(), toUpdate, afterValues);
        Object afterId = getEntityId(toUpdate);
        if(!beforeId.equals(afterId)) {
            throw new IllegalArgumentException("Updating the ID of an entity is not allowed");
        }
        entityManager.updateById(repositoryContext, beforeId, toUpdate);
    }

    /**
     * A key whose conversion throws EntityConverterException is only logged, so the entity keeps
     * whatever value it already had for that key, such as one set from the before map.
     */
    private void applyValues(EntityDefinition def, EntityInterface entity, Map<String, String> values) {
        values.forEach((oavId, telbetixValue) -> {
            Object value = null;
            try {
                EntityOavDefinition oavDef = def.getOavs().get(oavId);
                value = EntityConverterManager.cellValueToValue(oavDef, telbetixValue);
            } catch (EntityConverterException e) {
                LOG.warn("Failed to convert value for key {}: {}", oavId, e.getMessage());
                return;
            }

            // Null results, such as blank ids or null cells, clear the attribute.
            entity.setOavValue(oavId, value);
        });
    }

    /**
     * A RepositoryException is swallowed and turned into null, so callers cannot tell a missing
     * entity from a failed lookup.
     */
    private EntityInterface findById(Object id) {
        try {
            return entityManager.findById(repositoryContext, id);
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * The name of the id attribute comes from the definition resolved with the context's entity
     * class and execution context. An empty optional becomes null.
     */
    private Object getEntityId(EntityInterface entity) throws RepositoryException {
        EntityDefinition def = entity.getEntityDefinition(repositoryContext.getEntityClass(), repositoryContext.getExecutionContext());
        String idOav = def.getIdOav();
        return (entity.getOavValue(idOav).orElse(null));
    }
}
