package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.definition.WanderlustEntityDefinition;

/**
 * Definitions are stored and removed per app name and object id.
 */
public abstract class AbstractExternalEntityDefinionDAO {
	public abstract WanderlustEntityDefinition load(String appName, String objectId) throws Exception;

	/**
	 * Store and delete both return a long count or status from the backing store.
	 */
	public abstract long store(String appName, WanderlustEntityDefinition definition) throws Exception;

	public abstract long delete(String appName, String objectId) throws Exception;
}
