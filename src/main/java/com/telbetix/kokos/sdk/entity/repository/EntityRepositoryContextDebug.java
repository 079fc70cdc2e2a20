/*
 * Holds an entity definition and an attribute definition as plain mutable values, with a getter
 * and setter for each and no checks. Both stay null until they are set.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class EntityRepositoryContextDebug {

	private EntityDefinition debugEntity;
	private EntityOavDefinition debugOav;

	public EntityDefinition getDebugEntity() {
		return debugEntity;
	}

	public void setDebugEntity(EntityDefinition debugEntity) {
		this.debugEntity = debugEntity;
	}

	public EntityOavDefinition getDebugOav() {
		return debugOav;
	}

	public void setDebugOav(EntityOavDefinition debugOav) {
		this.debugOav = debugOav;
	}

}
