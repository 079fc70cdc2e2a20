/*
 * Keeps one lazily created, process-wide map from entity rule strings to entries pairing a
 * prototype entity with its repository. A lookup tries the exact rule first, then any key ending
 * in '*' as a prefix pattern.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;

import java.util.HashMap;
import java.util.Map;

public class EntityRegistry {

	/**
	 * Created on the first getInstance call; after reset, the next getInstance builds an empty
	 * registry.
	 */
	private static EntityRegistry INSTANCE = null;

	private final Map<String, EntityRegistryEntry<? extends EntityInterface>> entityRegistry;

	private EntityRegistry() {
		entityRegistry = new HashMap<>();
	}

	public static synchronized EntityRegistry getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EntityRegistry();
		}
		return INSTANCE;
	}

	static synchronized void reset() {
		INSTANCE = null;
	}

	public <T extends EntityInterface> void register(String entityRule, T entity, EntityRepository<T> repository) {
		EntityRegistryEntry<T> entry = new EntityRegistryEntry<>();
		entry.setEntityClass(entity);
		entry.setEntityRepository(repository);
		// Registering a rule that already exists replaces its earlier entry.
		entityRegistry.put(entityRule, entry);
	}

	public Map<String, EntityRegistryEntry<? extends EntityInterface>> getRegistry() {
		// Returns the live map, so changes made through it affect later lookups.
		return entityRegistry;
	}

	public EntityRegistryEntry<? extends EntityInterface> getRegistryEntry(String entityClass)
			throws EntityNotFoundException {
		// If the entityRegistry has the key return it
		if (entityRegistry.containsKey(entityClass)) {
			// An exact key always wins over a wildcard.
			return entityRegistry.get(entityClass);
		}

		// Otherwise, iterate over the keys to find if any of them obeys the wildcard
		// rule.
		for (Map.Entry<String, EntityRegistryEntry<? extends EntityInterface>> entry : entityRegistry.entrySet()) {
			// For example, key "JL*" matches "JLABC", and key "*" matches any class. When several
			// wildcard keys match, the one returned depends on HashMap iteration order.
			if (entry.getKey().endsWith("*")
					&& entityClass.startsWith(entry.getKey().substring(0, entry.getKey().length() - 1))) {
				return entry.getValue();
			}
		}

		// Thrown when neither the exact nor the wildcard search matches.
		throw new EntityNotFoundException("Entity not found: " + entityClass);
	}
}
