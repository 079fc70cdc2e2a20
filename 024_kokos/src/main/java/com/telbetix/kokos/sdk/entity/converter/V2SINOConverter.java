package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;

/**
 * V2SI/NO and V2ON/OFF are both boolean values but with a different meaning for
 * false. For V2SI/NO, false is represented by a space, while for V2ON/OFF,
 * false is represented by 0.
 * 
 */
public class V2SINOConverter implements EntityConverter {

	private final String falsyValue;

	public V2SINOConverter(boolean isV2ONOFF) {
		// The true value is "1" in both modes.
		this.falsyValue = isV2ONOFF ? "0" : " ";
	}

	@Override
	public String valueToCellValue(String entityClass, Object value) throws EntityConverterException {
		return switch (value) {
		case Boolean b -> b ? "1" : falsyValue;
		// Integers other than 1, including 0 and 2, map to the falsy value.
		case Integer i -> i == 1 ? "1" : falsyValue;
		default -> throw new EntityConverterException();
		};
	}

	@Override
	public Object cellValueToValue(String entityClass, String telbetixValue) throws EntityConverterException {
		// Exact match only: for V2SI/NO, "0" or "" throws, and for V2ON/OFF, a space throws.
		return switch (telbetixValue) {
		case String value when value.equals("1") -> true;
		case String value when value.equals(falsyValue) -> false;
		default -> throw new EntityConverterException();
		};
	}

}
