/*
 * Mutable pair filled by EntityRegistry.register through its setters. Its entityClass field holds
 * an entity instance, not a Class, and EntityManager asks that instance for the definition.
 */
package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;

public class EntityRegistryEntry<T extends EntityInterface> {

	private T entityClass;
	private EntityRepository<T> entityRepository;

	public T getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(T entityClass) {
		this.entityClass = entityClass;
	}

	public EntityRepository<T> getEntityRepository() {
		return entityRepository;
	}

	public void setEntityRepository(EntityRepository<T> entityRepository) {
		this.entityRepository = entityRepository;
	}

}
