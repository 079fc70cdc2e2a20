package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;

import java.io.Closeable;
import java.util.Set;

/**
 * Main interface for entity repositories implementing the repository pattern.
 * Provides complete CRUD operations for entity management.
 */
public interface EntityRepositoryInterface<T extends EntityInterface> extends Closeable {

    /**
     * Finds entities based on query parameters.
     */
    FindResult<T> find(EntityRepositoryContext context, EntityQuery query) throws RepositoryException;

    /**
     * Finds a single entity by its unique identifier.
     */
    T findById(EntityRepositoryContext context, Object id) throws RepositoryException;

    /**
     * Saves an entity.
     */
    T save(EntityRepositoryContext context, T entity) throws RepositoryException;

    /**
     * Deletes an entity by its unique identifier.
     */
    void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException;

    /**
     * Updates an existing entity by applying the resolved update strategy onto the stored state.
     */
    T updateById(EntityRepositoryContext context, Object id, T entity) throws RepositoryException;

    /**
     * Default update strategy used when the caller does not provide one explicitly.
     * Repositories declare through this method which strategy they want to apply
     * when the caller does not specify one. The default is {@link UpdateStrategy#PATCH}
     * (safe default: PATCH only updates the OAVs present in the source entity).
     *
     * <p>Implementations may override this to force a specific strategy for their backend
     * or entity family.</p>
     */
    default UpdateStrategy getDefaultUpdateStrategy() {
        return UpdateStrategy.PATCH;
    }

    /**
     * Update strategies supported by this repository.
     */
    default Set<UpdateStrategy> getSupportedUpdateStrategies() {
        return Set.of(UpdateStrategy.PATCH);
    }

    /**
     * Resolves update options from the context or from the repository default.
     */
    default UpdateOptions resolveUpdateOptions(EntityRepositoryContext context) throws RepositoryException {
        // A null strategy means the caller left the choice to the repository.
        UpdateOptions requested = context == null ? UpdateOptions.defaults() : context.getUpdateOptions();
        UpdateStrategy requestedStrategy = requested.getStrategy();
        // A null default from an override falls back to PATCH.
        UpdateStrategy defaultStrategy = getDefaultUpdateStrategy() == null
                ? UpdateStrategy.PATCH
                : getDefaultUpdateStrategy();
        UpdateStrategy resolvedStrategy = requestedStrategy == null ? defaultStrategy : requestedStrategy;
        // The resolved strategy is validated against the supported set, whether it was requested
        // or came from the default.
        if (!getSupportedUpdateStrategies().contains(resolvedStrategy)) {
            throw new RepositoryException("Update strategy " + resolvedStrategy + " is not supported by " + getClass().getName());
        }
        // Preserves the caller's updated-OAV scope with the resolved strategy.
        return UpdateOptions.strategy(resolvedStrategy)
                .withUpdatedOavs(requested.getUpdatedOavs());
    }
}
