/*
 * Applies insert, update and delete requests for one entity type through an EntityManager. Insert
 * and update both start from a fresh instance filled from the payload's "before" map and then
 * overlay the "after" map. Insert rejects an id that can already be found. Update requires the
 * "before" id to exist and forbids a change of id. Delete checks that the id exists first. Every
 * existence check goes through the local findById, which turns a RepositoryException into null.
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
import com.telbetix.kokos.sdk.updatedatatable.UpdateDataTablePayload;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Insert/update/delete operations on the data table of an entity service.
 */
class EntityWriteOperations {
    private static final Logger LOG = LoggerFactory.getLogger(EntityWriteOperations.class);

    /**
     * Supplies the entity definition, new instances and the create, update and delete calls; every
     * operation here goes through it.
     */
    private final EntityManager<EntityInterface> entityManager;

    EntityWriteOperations(EntityManager<EntityInterface> entityManager) {
        this.entityManager = entityManager;
    }

    void executeInsert(UpdateDataTablePayload payload) throws Exception {
        // Before-values are applied first and after-values on top, so a key present only in
        // "before" still ends up on the inserted entity: before {A:1}, after {B:2} creates an
        // entity with A=1 and B=2.
        EntityInterface entityToInsert = prepareEntity(payload.getBefore());
        insert(entityToInsert, payload.getAfter());
    }

    void executeUpdate(UpdateDataTablePayload payload) throws Exception {
        EntityInterface entityToUpdate = prepareEntity(payload.getBefore());
        update(entityToUpdate, payload.getAfter());
    }

    void executeDelete(Object id) throws Exception {
        // A lookup that fails with a RepositoryException also counts as missing, so the delete is
        // then reported as not found.
        if (findById(id) == null) {
            throw new EntityNotFoundException(String.format("Entity with id %s not found for deletion", id));
        }
        entityManager.deleteById(id);
    }

    /** Crea una nuova entity pre-riempita con i valori di before */
    private EntityInterface prepareEntity(Map<String, String> beforeValues) {
        EntityInterface entity = entityManager.newInstance();
        applyValues(entityManager.getDefinition(), entity, beforeValues);
        return entity;
    }

    /** Usa i valori "after" per l'inserimento, fallisce se l'id esiste già **/
    private void insert(EntityInterface toInsert, Map<String, String> afterValues) throws Exception {
        applyValues(entityManager.getDefinition(), toInsert, afterValues);
        // The id is read after the "after" values are applied, so the "after" map decides which id
        // is inserted; it is null if the id attribute was never set.
        Object toInsertId = getEntityId(toInsert);
        if (findById(toInsertId) != null) {
            throw new IllegalArgumentException(String.format("Entity with id %s already exists", toInsertId));
        }
        entityManager.create(toInsert);
    }

    /** Usa i valori "after" per l'aggiornamento, il prerequisito è avere l'id (contenuto in before) */
    private void update(EntityInterface toUpdate, Map<String, String> afterValues) throws Exception {
        // This id comes from the "before" values alone, since the after-values have not been
        // applied yet.
        Object beforeId = getEntityId(toUpdate);
        if (findById(beforeId) == null) {
            throw new EntityNotFoundException(String.format("Entity with id %s not found for update", beforeId));
        }
        applyValues(entityManager.getDefinition(), toUpdate, afterValues);
        Object afterId = getEntityId(toUpdate);
        // Example: before sets id 7 and after sets id 8, so this throws and updateById is never
        // called.
        if (!beforeId.equals(afterId)) {
            throw new IllegalArgumentException("Updating the ID of an entity is not allowed");
        }
        entityManager.updateById(beforeId, toUpdate);
    }

    /** Avvalora le property dell'entità in base ai valori recuperati da <key, value> */
    private void applyValues(EntityDefinition def, EntityInterface entity, Map<String, String> values) {
        // Each key is treated as an attribute id of the definition, and its cell text is converted
        // to the attribute's type.
        values.forEach((oavId, telbetixValue) -> {
            Object value = null; // value concretamente utilizzato in base al tipo
            try {
                EntityOavDefinition oavDef = def.getOavs().get(oavId);
                value = EntityConverterManager.cellValueToValue(oavDef, telbetixValue);
            } catch (EntityConverterException e) {
                LOG.warn("Failed to convert value for key {}: {}", oavId, e.getMessage());
                // This return leaves only the current lambda call: the key that failed conversion
                // is skipped with a warning and the remaining keys are still applied.
                return;
            }
            // A cell converted to null (e.g. a blank date) clears the attribute.
            entity.setOavValue(oavId, value);
        });
    }

    /**
     * Callers cannot tell a missing entity from a failed lookup, because both come back as null.
     */
    private EntityInterface findById(Object id) {
        try {
            return entityManager.findById(id);
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** Retrieve id from entity */
    private Object getEntityId(EntityInterface entity) {
        // An unset id attribute gives an empty Optional, which becomes null here.
        return entity.getOavValue(entityManager.getDefinition().getIdOav()).orElse(null);
    }
}
