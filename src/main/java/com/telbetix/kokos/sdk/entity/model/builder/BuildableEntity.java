package com.telbetix.kokos.sdk.entity.model.builder;

/**
 * B is unbounded here, so nothing ties the returned builder to the implementing entity's type.
 */
public interface BuildableEntity<B>
{
	/**
	 * Creates a builder for this entity.
	 * 
	 * @return created builder
	 */
	B toBuilder();

}
