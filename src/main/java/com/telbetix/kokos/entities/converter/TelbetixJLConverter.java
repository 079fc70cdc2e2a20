/*
 * Converts list values to semicolon-separated text and back. Output relies on the list's toString.
 * Parsing splits on semicolons and builds a typed list according to the definition's array data
 * type, rejecting non-array types.
 */
package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * Implements the EntityConverter interface to handle conversions between
 * string and list JL data types.
 */
public class TelbetixJLConverter implements EntityConverter {
	@Override
	public String valueToString(OavDefinition oavDefinition, Object value) throws Exception {
		if (value == null) {
			return "";
		}
		// A list printing as [a, b] becomes a;b, and brackets inside elements are removed too.
		return value.toString().replace("[", "").replace("]", "").replace(", ", ";");
	}

	@Override
	public Object stringToValue(OavDefinition oavDefinition, String value) throws Exception {
		if (!oavDefinition.getDataType().isArray()) {
			throw new Exception("Data type for field " + oavDefinition.getDescription() + " isn't an array");
		}

		// Blank text gives an empty modifiable list; text without semicolons gives a one-element
		// list.
		if (value.isBlank()) {
			return new ArrayList<>();
		} else {
			String[] values = value.split(";");

			switch (oavDefinition.getDataType()) {
			case BOOLEAN_ARRAY:
				List<Boolean> booleanList = new ArrayList<>();
				for (String v : values) {
					booleanList.add(Boolean.valueOf(v));
				}
				return booleanList;
			case DATE_ARRAY:
				List<Date> dateList = new ArrayList<>();
				// Dates must be dd/MM/yyyy; a malformed element throws ParseException and fails
				// the whole conversion.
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
						// Only object ids are trimmed; numeric elements keep surrounding spaces,
						// which makes their parse throw.
						objIdList.add(new ObjectId(v.trim()));
					}
				}
				return objIdList;
			case STRING_ARRAY:
				// Copied into an ArrayList so the returned list can grow, unlike the fixed-size
				// Arrays.asList view.
				return new ArrayList<>(Arrays.asList(values));
			default:
				throw new UnsupportedOperationException(
						"Unable to convert JL to List for oav " + oavDefinition.getDescription());
			}
		}
	}
}
