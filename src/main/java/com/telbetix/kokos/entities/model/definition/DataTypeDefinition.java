/*
 * Maps Java field types onto a fixed set of data type constants, each holding the class its values
 * have. getDataTypeFromField reads a field's declared type. For a List it takes the first generic
 * type argument, resolves it with getDataTypeFromClass and returns the matching _ARRAY constant.
 * Otherwise it resolves the declared class directly.
 */
package com.telbetix.kokos.entities.model.definition;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

public enum DataTypeDefinition {
	LONG (Long.class),
	INTEGER (Integer.class),
	DECIMAL(Double.class),
	STRING(String.class),
	BOOLEAN(Boolean.class),
	OBJECT(Object.class),
	DATE(Date.class),
	OBJECT_ID(ObjectId.class),
	LONG_ARRAY (List.class),
	INTEGER_ARRAY (List.class),
	DECIMAL_ARRAY (List.class),
	STRING_ARRAY (List.class),
	OBJECT_ARRAY (List.class),
	DATE_ARRAY (List.class),
	OBJECT_ID_ARRAY (List.class),
	BOOLEAN_ARRAY (List.class); 
	
	private Class<?> classType;
	
	private DataTypeDefinition(Class<?> classType) {
		this.classType = classType;
	}
	
	public static DataTypeDefinition getDataTypeFromField(Field field) {
		Class<?> classType = field.getType();
		//Array
		if (classType == List.class) {
			// For a field declared as List<Date>, the argument is Date, which resolves to DATE, so
			// the method returns DATE_ARRAY.
			ParameterizedType listType = (ParameterizedType) field.getGenericType();
			Class<?> listArgumentClass = (Class<?>) listType.getActualTypeArguments()[0];
			DataTypeDefinition dt = getDataTypeFromClass(listArgumentClass);
			switch (dt) {
	        case LONG:
	            return LONG_ARRAY;
	        case INTEGER:
	        	return INTEGER_ARRAY;
	        case DECIMAL:
	        	return DECIMAL_ARRAY;
	        case STRING:
	        	return STRING_ARRAY;
	        case BOOLEAN:
	        	return BOOLEAN_ARRAY;
	        case OBJECT:
	        	return OBJECT_ARRAY;
	        case DATE:
	        	return DATE_ARRAY;
	        case OBJECT_ID:
	        	return OBJECT_ID_ARRAY;
	        default:
	            throw new UnsupportedOperationException( "Data type " + dt + " not supported in Array" );
			}
		}
		return getDataTypeFromClass(classType);
	}
	
	private static DataTypeDefinition getDataTypeFromClass (Class<?> classType) {
		for (DataTypeDefinition t : DataTypeDefinition.values()) {
			// Compares by identity in declaration order. An int field yields null because
			// int.class is not Integer.class, and List.class yields LONG_ARRAY, the first constant
			// that holds it.
			if (classType == t.getClassType()) {
				return t;
			}
		}
		return null;
	}

	public Class<?> getClassType() {
		return classType;
	}

	public boolean isNumeric() {
		if(! this.equals(INTEGER) && ! this.equals(LONG) && ! this.equals(DECIMAL)) {
			return false;
		}
		return true;
	}
	
	public boolean isArray() {
		// Every _ARRAY constant holds List.class, so this is true for each of them, not only
		// INTEGER_ARRAY.
		if(this.getClassType().equals(INTEGER_ARRAY.getClassType())) {
			return true;
		}
		return false;
	}
}
