/*
 * Maps each attribute data type to the Java class that holds its values, with all array types held
 * as List. A field is classified by its declared class, and a List field by its single generic
 * element class, which is then raised to the matching array type. Class matching is exact, so
 * primitives and subclasses resolve to no type.
 */
package com.telbetix.kokos.sdk.entity.model;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

public enum DataTypeDefinition {
    LONG(Long.class),
    INTEGER(Integer.class),
    DECIMAL(Double.class),
    STRING(String.class),
    BOOLEAN(Boolean.class),
    OBJECT(Object.class),
    DATE(Date.class),
    OBJECT_ID(ObjectId.class),
    LONG_ARRAY(List.class),
    INTEGER_ARRAY(List.class),
    DECIMAL_ARRAY(List.class),
    STRING_ARRAY(List.class),
    OBJECT_ARRAY(List.class),
    DATE_ARRAY(List.class),
    OBJECT_ID_ARRAY(List.class),
    BOOLEAN_ARRAY(List.class);

    private final Class<?> classType;

    DataTypeDefinition(Class<?> classType) {
        this.classType = classType;
    }

    /**
     * A raw List field fails the cast to ParameterizedType. A wildcard or nested generic argument
     * fails the cast to Class. For example, a List<Integer> field gives INTEGER_ARRAY.
     */
    public static DataTypeDefinition getDataTypeFromField(Field field) {
        Class<?> classType = field.getType();
        if (classType == List.class) {
            ParameterizedType listType = (ParameterizedType) field.getGenericType();
            Class<?> listArgumentClass = (Class<?>) listType.getActualTypeArguments()[0];
            // If the element is itself List, the scan matches LONG_ARRAY, so the switch below
            // throws "not supported in Array". An unknown element class throws earlier.
            DataTypeDefinition dt = getDataTypeFromClass(listArgumentClass);
            if (dt == null) throw new UnsupportedOperationException("Data type can't be null");
            DataTypeDefinition definition;
            switch (dt) {
                case LONG:
                    definition = LONG_ARRAY;
                    break;
                case INTEGER:
                    definition = INTEGER_ARRAY;
                    break;
                case DECIMAL:
                    definition = DECIMAL_ARRAY;
                    break;
                case STRING:
                    definition = STRING_ARRAY;
                    break;
                case BOOLEAN:
                    definition = BOOLEAN_ARRAY;
                    break;
                case OBJECT:
                    definition = OBJECT_ARRAY;
                    break;
                case DATE:
                    definition = DATE_ARRAY;
                    break;
                case OBJECT_ID:
                    definition = OBJECT_ID_ARRAY;
                    break;
                default:
                    throw new UnsupportedOperationException("Data type " + dt + " not supported in Array");
            }
            return definition;
        } else {
            // A non-list class with no exact match returns null: an int field gives null because
            // int.class is not Integer.class.
            return getDataTypeFromClass(classType);
        }
    }

    /**
     * The scan follows declaration order and returns the first match, so List.class always
     * resolves to LONG_ARRAY.
     */
    private static DataTypeDefinition getDataTypeFromClass(Class<?> classType) {
        for (DataTypeDefinition t : values()) {
            if (classType == t.getClassType()) {
                return t;
            }
        }
        return null;
    }

    public Class<?> getClassType() {
        return classType;
    }

    /**
     * Only scalar numeric types count, so the numeric array types return false.
     */
    public boolean isNumeric() {
        return this.equals(DataTypeDefinition.INTEGER) || this.equals(DataTypeDefinition.LONG) || this.equals(DataTypeDefinition.DECIMAL);
    }

    /**
     * True for every constant whose class is List, which covers all eight array constants.
     */
    public boolean isArray() {
        return this.getClassType().equals(INTEGER_ARRAY.getClassType());
    }
}
