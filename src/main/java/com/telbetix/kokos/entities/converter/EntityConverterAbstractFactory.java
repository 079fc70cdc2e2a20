package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

/**
 * Provides a contract for abstract factories that create instances of objects
 * based according to OavDefinition.
 * 
 * @param <T> The type of object to be created by the factory.
 */

public interface EntityConverterAbstractFactory<T> {
	/**
	 * Creates an instance of type T
	 * 
	 * @param oavDefinition The OavDefinition providing context for the object
	 *                      creation.
	 * @return An instance of type T suitable for the given OavDefinition.
	 * @throws Exception If an error occurs during object creation.
	 */

	T create(OavDefinition oavDefinition) throws Exception;
}
