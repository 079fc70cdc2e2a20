package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * This class provides conversion between different date formats.
 */
public class TelbetixI34Converter implements EntityConverter {
	@Override
	public String valueToString(OavDefinition oavDefinition, Object value) {
		// Define the I34 format
		SimpleDateFormat formatI34 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatI34.setLenient(false);

		// Define a standard ISO format as well
		SimpleDateFormat formatISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatISO.setLenient(false);

		if (value == null || value.toString().isBlank()) {
			return null;
		}

		switch (oavDefinition.getDataType()) {
		case DATE:
			return formatI34.format(value); // Direct conversion from Date object to String in I34 format
		case STRING:
			// Assuming the input is an ISO date and time string, convert it to I34 format
			try {
				// Input and output formats are identical, so this only validates and reformats the
				// same pattern.
				return formatI34.format(formatISO.parse(value.toString()));
			} catch (ParseException e) {
				return "#ERR";
			}
		default:
			throw new UnsupportedOperationException("Telbetix I34 converter can't convert " + oavDefinition.getDataType());
		}
	}

	@Override
	public Object stringToValue(OavDefinition oavDefinition, String value) throws Exception {
		// Define the I34 format
		SimpleDateFormat formatI34 = new SimpleDateFormat("yyyyMMddHHmmss");
		formatI34.setLenient(false);

		// Define a standard ISO format as well
		SimpleDateFormat formatISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatISO.setLenient(false);

		switch (oavDefinition.getDataType()) {
		case DATE:
			try {
				return DateParser.parse(value, formatI34, formatISO);
			} catch (NullPointerException | ParseException e) {
				return null;
			}
		case STRING:
			try {
				return formatISO.format(DateParser.parse(value, formatI34, formatISO));
			} catch (Exception e) {
				return null;
			}
		default:
			throw new UnsupportedOperationException("Telbetix I34 converter can't convert " + oavDefinition.getDataType());
		}
	}
}
