/*
 * Declares loading, storing and deleting of entity definitions for an application, looked up by
 * type and parameter. Store and delete each return a long.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.definition.EntityDefinition;

public abstract class AbstractExternalEntityDefinionDAO {
	public abstract EntityDefinition load(String appName, String type, String parameter) throws Exception;

	public abstract long store(String appName, EntityDefinition definition) throws Exception;

	public abstract long delete(String appName, String type, String parameter) throws Exception;
}
