/*
 * Creates a new EntityManager on each call from the context, entity type and entity parameter.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.sdk.model.ExecutionContext;

public class EntityManagerFactory {
	
	public EntityManager createEntityManager(ExecutionContext context, String entityType, String entityParameter) throws Exception {
		return new EntityManager(context, entityType, entityParameter);
	}

}
