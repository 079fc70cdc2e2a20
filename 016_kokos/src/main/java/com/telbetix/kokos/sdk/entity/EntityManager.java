package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.exception.EntityManagerInitException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryNotFoundException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Central registry that maps entity classes to their {@link EntityRepository}
 * implementations.
 *
 * <p>Initialize once at application startup by passing an {@link com.telbetix.kokos.sdk.entity.EntityManagerConfig}.
 *
 * <p>The instance is obtained through {@link #getInstance()}, which throws
 * {@link com.telbetix.kokos.sdk.entity.exception.EntityManagerInitException} if {@link #init} has not been called yet.
 * {@link #init} must be called exactly once; a second call throws the same exception type.
 *
 * <p>{@code reset} is package-private: code in the same package can use it to
 * restore a clean state.
 */
public class EntityManager {

    /**
     * Volatile so that getInstance, which is not synchronized, sees the instance published by
     * init.
     */
    private static volatile EntityManager INSTANCE;

    private final Map<Class<? extends AbstractEntity>, EntityRepository<?>> registry;

    /**
     * Synchronized so that concurrent calls cannot both pass the already-initialized check.
     */
    public static synchronized void init(EntityManagerConfig config) {
        if (INSTANCE != null) {
            throw new EntityManagerInitException(
                "EntityManager has already been initialized. init() must be called only once at application startup.",
                null);
        }
        INSTANCE = new EntityManager(config);
    }

    public static EntityManager getInstance() {
        if (INSTANCE == null) {
            throw new EntityManagerInitException(
                "EntityManager has not been initialized. Call EntityManager.init(config) at application startup.",
                null);
        }
        return INSTANCE;
    }

    /**
     * Clears the current instance; the next {@link #init} call will succeed.
     */
    static synchronized void reset() {
        // Only resets the static field; a repository obtained earlier keeps its reference.
        INSTANCE = null;
    }

    private EntityManager(EntityManagerConfig config) {
        // The map is wrapped, not copied, so later changes to config.registry are still visible
        // through this view.
        registry = Collections.unmodifiableMap(config.registry);
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractEntity> EntityRepository<T> getRepository(Class<T> entityClass) {
        // The lookup is by exact class; asking for a subclass or superclass of a registered entity
        // throws.
        EntityRepository<?> repo = registry.get(entityClass);
        if (repo == null) {
            throw new RepositoryNotFoundException(entityClass);
        }
        // Unchecked cast is sound only if the config stored each repository under the entity class
        // it handles.
        return (EntityRepository<T>) repo;
    }

    public Set<Class<? extends AbstractEntity>> getRegisteredEntityClasses() {
        // The returned set is a read-only view of the registry.
        return registry.keySet();
    }
}
