/*
 * Picks a converter by entity class code and hands it the two-way conversion between Java values
 * and cell strings. Codes starting with JL go to the list converter, the exact codes V2SI/NO and
 * V2ON/OFF go to one of two boolean converters, and codes starting with D8 go to the date
 * converter. All other codes pass through as text. The converters are shared static instances.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;

public class EntityConverterManager {

	private static final JLConverter JL = new JLConverter();
	/**
	 * Passing false makes a space the false cell (V2SI/NO), while true makes it 0 (V2ON/OFF).
	 */
	private static final V2SINOConverter V2SI = new V2SINOConverter(false);
	private static final V2SINOConverter V2ON = new V2SINOConverter(true);
	private static final D8Converter D8 = new D8Converter();

	public static String valueToCellValue(String entityClass, Object value) throws EntityConverterException {
		try {
			// Null becomes an empty cell for every class, before any prefix check.
			if (value == null) {
				return "";
			}
			if (entityClass.startsWith("JL")) {
				return JL.valueToCellValue(entityClass, value);
			}
			if (entityClass.equals("V2SI/NO") || entityClass.equals("V2ON/OFF")) {
				return getRightV2SINOConverter(entityClass).valueToCellValue(entityClass, value);
			}
			if (entityClass.startsWith("D8")) {
				return D8.valueToCellValue(entityClass, value);
			}

			return value.toString();
		} catch (EntityConverterException e) {
			// The converter's exception is replaced by one whose message names the entity class.
			throw new EntityConverterException("Value not supported for class %s".formatted(entityClass));
		}
	}

	public static Object cellValueToValue(String entityClass, String telbetixValue) throws EntityConverterException {
		try {
			if (telbetixValue == null) {
				return null;
			}
			if (entityClass.startsWith("JL")) {
				return JL.cellValueToValue(entityClass, telbetixValue);
			}
			if (entityClass.equals("V2SI/NO") || entityClass.equals("V2ON/OFF")) {
				return getRightV2SINOConverter(entityClass).cellValueToValue(entityClass, telbetixValue);
			}
			if (entityClass.startsWith("D8")) {
				return D8.cellValueToValue(entityClass, telbetixValue);
			}

			// Unrecognised classes return the cell text unchanged.
			return telbetixValue;
		} catch (EntityConverterException e) {
			throw new EntityConverterException("Value not supported for class %s".formatted(entityClass));
		}
	}

	private static V2SINOConverter getRightV2SINOConverter(String entityClass) {
		if (entityClass.equals("V2SI/NO")) {
			return V2SI;
		} else if (entityClass.equals("V2ON/OFF")) {
			return V2ON;
		}
		// The public methods only call this after the same exact match, so they never reach this
		// line.
		throw new IllegalArgumentException("Unsupported entity class for V2SINOConverter: " + entityClass);
	}

}
