/*
 * Converts attribute values to and from text, choosing the parse by the definition's data type.
 * Text output ignores the definition: documents and lists become JSON, dates become dd/MM/yyyy,
 * and other values use toString. Parsing reads array types as bracketed comma lists and handles
 * scalar types one by one.
 */
package com.telbetix.kokos.entities.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Default implementation of the EntityConverter interface.
 */
public class DefaultEntityConverter implements EntityConverter {
	@Override
	public String valueToString(OavDefinition oavDefinition, Object value) throws JsonProcessingException {
		if (value != null) {
			// Bson documents and lists are serialized as JSON by the shared writer, which may
			// throw JsonProcessingException.
			if (value instanceof Document || value instanceof List<?>) {
				return ObjectMapperWrapper.getWriter().writeValueAsString(value);
			}
			if (value instanceof Date) {
				return new SimpleDateFormat("dd/MM/yyyy").format((Date) value);
			}
			return value.toString();
		}

		// Null becomes an empty string rather than null.
		return "";
	}

	@Override
	public Object stringToValue(OavDefinition oavDefinition, String value) throws Exception {
		if (value == null) {
			return null;
		}

		if (oavDefinition.getDataType().isArray()) {
			// Every bracket is removed, not only the outer pair, and blank content such as "[]"
			// gives an empty list.
			value = value.replace("[", "").replace("]", "");
			if (value.isBlank()) {
				return new ArrayList<>();
			} else {
				// Elements are not trimmed, so "[1, 2]" yields " 2", which Integer.valueOf
				// rejects, and Boolean.valueOf reads " true" as false.
				String[] values = value.split(",");
				switch (oavDefinition.getDataType()) {
				case BOOLEAN_ARRAY:
					List<Boolean> booleanList = new ArrayList<>();
					for (String v : values) {
						booleanList.add(Boolean.valueOf(v));
					}
					return booleanList;
				case DATE_ARRAY:
					List<Date> dateList = new ArrayList<>();
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					for (String v : values) {
						dateList.add(dateFormat.parse(v));
					}
					return dateList;
				case DECIMAL_ARRAY:
					List<Double> decimalList = new ArrayList<>();
					for (String v : values) {
						decimalList.add(Double.valueOf(v));
					}
					return decimalList;
				case INTEGER_ARRAY:
					List<Integer> integerList = new ArrayList<>();
					for (String v : values) {
						integerList.add(Integer.valueOf(v));
					}
					return integerList;
				case LONG_ARRAY:
					List<Long> longList = new ArrayList<>();
					for (String v : values) {
						longList.add(Long.valueOf(v));
					}
					return longList;
				case OBJECT_ID_ARRAY:
					List<ObjectId> objIdList = new ArrayList<>();
					for (String v : values) {
						if (!v.isBlank()) {
							objIdList.add(new ObjectId(v));
						}
					}
					return objIdList;
				case STRING_ARRAY:
					List<String> stringList = new ArrayList<>();
					for (String v : values) {
						// An element wrapped in double quotes loses them, while a lone quote
						// character is kept because the length must be at least 2.
						if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
							v = v.substring(1, v.length() - 1);
						}
						stringList.add(v);
					}
					return stringList;
				default:
					throw new UnsupportedOperationException("Unmanaged data type " + oavDefinition.getDataType());
				}
			}
		} else {
			switch (oavDefinition.getDataType()) {
			case BOOLEAN:
				return Boolean.parseBoolean(value);
			case DATE:
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
				return format.parse(value);
			case DECIMAL:
				// Blank numeric text parses as zero instead of failing.
				return Double.valueOf(value.isBlank() ? "0" : value);
			case INTEGER:
				return Integer.valueOf(value.isBlank() ? "0" : value);
			case LONG:
				return Long.valueOf(value.isBlank() ? "0" : value);
			case OBJECT:
				return value;
			case OBJECT_ID:

				if (value.isBlank()) {
					return null;
				}
				try {
					return new ObjectId(value);
				} catch (IllegalArgumentException e) {
					// Short hexadecimal ids are right-padded with zeros to 24 characters
					if (Pattern.matches("^[0-9A-Fa-f]+$", value)) {
						// For "abc", fillCount is 21, giving abc followed by 21 zeros.
						int fillCount = 24 - value.length();
						// An array of fillCount NUL characters is turned into a run of '0'
						// characters.
						String fillString = new String(new char[fillCount]).replace('\0', '0');
						return new ObjectId(value + fillString);
					}
				}
				// Text that is neither a valid id nor pure hex is returned unchanged as a String.
				return value;

			case STRING:
				return value;
			default:
				throw new UnsupportedOperationException("Unmanaged data type " + oavDefinition.getDataType());
			}
		}
	}
}
