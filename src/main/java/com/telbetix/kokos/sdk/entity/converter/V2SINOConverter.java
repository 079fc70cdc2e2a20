/*
 * Maps boolean-like values to the cell string "1" or to a class-specific false string, and back
 * again.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class V2SINOConverter implements EntityConverter {

    private final String falsyValue;

    public V2SINOConverter(boolean isV2ONOFF) {
        // For V2ON/OFF, false is written as "0"; otherwise it is a single space.
        this.falsyValue = isV2ONOFF ? "0" : " ";
    }

    @Override
    public String valueToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException {
        // An Integer counts as true only when it is exactly 1. Any other type, including String,
        // throws.
        return switch(value) {
            case Boolean b -> Boolean.TRUE.equals(b) ? "1" : falsyValue;
            case Integer i -> i == 1 ? "1" : falsyValue;
            default -> throw new EntityConverterException();
        };
    }

    @Override
    public Object cellValueToValue(EntityOavDefinition def, Object telbetixValue) throws EntityConverterException {
        // Only an exact "1" or the exact false string is accepted, so for the single-space form
        // "0" or an empty string throws.
        return switch(telbetixValue) {
            case String value when value.equals("1") -> true;
            case String value when value.equals(falsyValue) -> false;
            default -> throw new EntityConverterException();
        };
    }
}
