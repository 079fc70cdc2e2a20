/*
 * Fluent builder that collects pairs of entity class and repository into a package-visible map,
 * and register returns this so calls can be chained.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;

import java.util.HashMap;
import java.util.Map;

public class EntityManagerConfig {

    // @formatter:off
    final Map<Class<? extends AbstractEntity>, EntityRepository<?>> registry = new HashMap<>();

    public <T extends AbstractEntity> EntityManagerConfig register(
            Class<T> entityClass,
            EntityRepository<T> repository) {
        // HashMap put replaces any earlier repository registered for the same class.
        registry.put(entityClass, repository);
        return this;
    }

    // @formatter:on
}
