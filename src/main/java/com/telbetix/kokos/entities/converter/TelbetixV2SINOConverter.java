/*
 * Maps flag values to the one-character codes "1" and a single space, and back.
 */
package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

/**
 * This class is a converter for V2SI/NO data type.
 */
public class TelbetixV2SINOConverter implements EntityConverter {
	@Override
	public String valueToString(OavDefinition oavDefinition, Object value) throws Exception {
		// DT -> A
		if (value != null && !value.toString().isEmpty()) {
			// Reached only for non-empty input; the value is cast to the declared type, so a
			// String under BOOLEAN raises ClassCastException.
			switch (oavDefinition.getDataType()) {
			case BOOLEAN:
				return (Boolean) value ? "1" : " ";
			case INTEGER:
				return (Integer) value == 1 ? "1" : " ";
			case STRING:
				return value.toString().equals("1") || value.toString().equals("true") ? "1" : " ";
			default:
				throw new UnsupportedOperationException(
						"Telbetix V2SINO converter can't convert " + oavDefinition.getDataType());
			}
		} else {
			// Null or empty values map to an empty string, not the space used for false.
			return "";
		}

	}

	@Override
	public Object stringToValue(OavDefinition oavDefinition, String value) throws Exception {
		// A -> DT
		switch (oavDefinition.getDataType()) {
		case BOOLEAN:
			// Only exactly "1" means true or 1; a space, "true" or any other text reads as false
			// or 0.
			return value.equals("1") ? true : false;
		case INTEGER:
			return value.equals("1") ? Integer.valueOf("1") : Integer.valueOf("0");
		case STRING:
			return value.toString();
		default:
			throw new UnsupportedOperationException(
					"Telbetix V2SINO converter can't convert " + oavDefinition.getDataType());
		}

	}
}
