package com.telbetix.kokos.sdk.entity.model;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;
import java.util.Optional;

/**
 * OAV values are accessed by string id, not through typed getters.
 */
public interface EntityInterface {

    Optional<Object> getOavValue(String oavId);
    void setOavValue(String oavId, Object oavValue);

    EntityDefinition getEntityDefinition(String entityClassFile, ExecutionContext context) throws RepositoryException;

    /** Every definition this entity type serves (one for an annotated class, many for a generic entity). */
    List<EntityDefinition> getEntityDefinitions(ExecutionContext context) throws RepositoryException;

}
