/*
 * Builds a new EntityManager for the given entity class and execution context on each call,
 * holding no state of its own.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.model.ExecutionContext;

public class EntityManagerFactory<T extends EntityInterface> {
    public EntityManager<T> createEntityManager(ExecutionContext context, String entityClass) throws Exception {
        return new EntityManager<T>(entityClass, context);
    }
}
