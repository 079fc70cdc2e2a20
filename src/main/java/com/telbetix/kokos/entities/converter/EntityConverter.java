package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

/**
 * Provides a contract for converting between Entity values and their string
 * representations.
 */
public interface EntityConverter {
	/**
	 * Converts a value to its string representation based on the provided
	 * OavDefinition.
	 * 
	 * @param oavDefinition The OavDefinition providing context for the conversion.
	 * @param value         The value to be converted to a string.
	 * @return The string representation of the value.
	 * @throws Exception If an error occurs during conversion.
	 */
	String valueToString(OavDefinition oavDefinition, Object value) throws Exception;

	/**
	 * Converts a string to its value representation based on the provided
	 * OavDefinition.
	 * 
	 * @param oavDefinition The OavDefinition providing context for the conversion.
	 * @param value         The string to be converted to a value.
	 * @return The value representation of the string.
	 * @throws Exception If an error occurs during conversion.
	 */
	Object stringToValue(OavDefinition oavDefinition, String value) throws Exception;
}
