package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

/**
 * This manager centralizes the conversion between String and Entity values.
 */
public class EntityConverterManager {
	public static String valueToString(OavDefinition oavDefinition, Object value) throws Exception {
		EntityConverter converter = new EntityConverterFactory().create(oavDefinition);
		// The factory shown here always returns a converter, so this branch is not reached with
		// it.
		if (converter == null) {
			return value.toString(); // Return string representation of value if no specific converter found
		}
		return converter.valueToString(oavDefinition, value);
	}

	public static Object stringToValue(OavDefinition oavDefinition, String value) throws Exception {
		EntityConverter converter = new EntityConverterFactory().create(oavDefinition);
		if (converter == null) {
			return value; // Return original string if no specific converter is found
		}
		return converter.stringToValue(oavDefinition, value);
	}
}
