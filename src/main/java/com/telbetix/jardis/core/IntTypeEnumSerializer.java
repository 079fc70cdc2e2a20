/*
 * Converts enums that implement IntTypeEnum to and from JSON as plain integers. Serializing writes
 * getValue(). Deserializing loads the enum class named by the target type and returns the constant
 * whose value matches the JSON number.
 */
package com.telbetix.jardis.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class IntTypeEnumSerializer implements JsonSerializer<IntTypeEnum>, JsonDeserializer<IntTypeEnum> {

    @Override
    public JsonElement serialize(IntTypeEnum src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getValue());
    }

    @Override
    public IntTypeEnum deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        try {
            // If the type name cannot be loaded as a class, the ClassNotFoundException is rethrown
            // wrapped in a RuntimeException.
            Class enumType = Class.forName(type.getTypeName());
            int value = jsonElement.getAsInt();

            // This is a linear scan, so when two constants share a value the first declared one
            // wins. Example: JSON 2 returns the constant whose getValue() is 2. A value with no
            // match throws IllegalArgumentException.
            for (Object enumValue : enumType.getEnumConstants()) {
                if (((IntTypeEnum) enumValue).getValue() == value) {
                    return (IntTypeEnum) enumValue;
                }
            }

            throw new IllegalArgumentException("Cannot deserialize: " + enumType + ". Not found enum with value:  " + value);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
