/*
 * Holds one entity, set once by the subclass constructor and never replaced; subclasses implement
 * build to return it.
 */
package com.telbetix.kokos.sdk.entity.model.builder;

import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

public abstract class AbstractEntityBuilder<E extends AbstractEntity>
{
	private final E entity;

	protected AbstractEntityBuilder(E entity)
	{
		this.entity = entity;
	}

	public E getEntity()
	{
		return this.entity;
	}

	public abstract E build();

}
