package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Service provider interface (SPI) for a repository of {@link AbstractEntity} domain objects.
 *
 * <p>Supports 5 repository methods:</p>
 * <ul>
 *   <li>{@link #find(EntityRepositoryContext)} : retrieve all entities</li>
 *   <li>{@link #findById(EntityRepositoryContext, String)} : retrieve a single entity by ID</li>
 *   <li>{@code save} : persist a new entity</li>
 *   <li>{@link #deleteById(EntityRepositoryContext, String)} : delete an entity by ID</li>
 *   <li>{@code updateById} : update an existing entity by ID</li>
 * </ul>
 */
public interface EntityRepository<T extends AbstractEntity> {

    /**
     * Retrieve all entities.
     *
     * @param ctx   request context
     */
    Iterable<T> find(EntityRepositoryContext ctx);

    /**
     * Retrieve a single entity by its identifier.
     *
     * @param ctx request context
     * @return The entity matching the given ID.
     */
    T findById(EntityRepositoryContext ctx, String id);

    /**
     * Persist a new entity.
     *
     * @param ctx    request context
     * @param entity the entity to save
     */
    T save(EntityRepositoryContext ctx, T entity);

    /**
     * Delete the entity identified by {@code id}.
     *
     * @param ctx request context
     */
    void deleteById(EntityRepositoryContext ctx, String id);

    /**
     * Update an existing entity identified by {@code id}.
     *
     * @param ctx    request context
     * @param id     the identifier of the entity to update
     * @param entity the updated entity data
     */
    T updateById(EntityRepositoryContext ctx, String id, T entity);

    /**
     * Returns the OAV descriptors for every {@link TelbetixOav}-annotated field declared
     * anywhere in the class hierarchy of {@code entityClass}.
     *
     * @param entityClass the concrete entity class to inspect
     * @return a list of {@link OavDescriptor}, one per annotated field across all levels
     */
    default List<OavDescriptor> describeOavs(Class<? extends AbstractEntity> entityClass) {
        // Fields are listed from the concrete class upward, so subclass fields come before
        // inherited ones.
        List<OavDescriptor> result = new ArrayList<>();
        // Stops at AbstractEntity, so its own fields are never described; a class outside that
        // hierarchy is walked up to Object.
        for (Class<?> cursor = entityClass; cursor != null && cursor != AbstractEntity.class; cursor = cursor.getSuperclass()) {
            // getDeclaredFields includes private fields but has no guaranteed order within one
            // class.
            for (Field field : cursor.getDeclaredFields()) {
                if (!field.isAnnotationPresent(TelbetixOav.class)) {
                    continue;
                }
                TelbetixOav oav = field.getAnnotation(TelbetixOav.class);
                // isId only marks fields carrying both TelbetixOav and Id; an Id field without
                // TelbetixOav is not listed at all.
                boolean isId = field.isAnnotationPresent(Id.class);
                result.add(new OavDescriptor(oav.id(), oav.type(), oav.parameter(), oav.description(), isId));
            }
        }
        return result;
    }
}
