package com.telbetix.kokos.entities.converter;

import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Implements the EntityConverter interface to handle conversions for dates formatted as "YYYYMMDD".
 */
public class TelbetixD8YYMDConverter implements EntityConverter {
	@Override
	/**
	* Converts a value from its OavDefinition representation to a string.
	* The method converts a date value to the format "yyyy-MM-dd"
	* and returns it as a string.
	* 
	* @param oavDefinition the definition of the value
	* @param value the value to convert
	* @return the string representation of the value
	*/
	public String valueToString(OavDefinition oavDefinition, Object value) throws Exception {
		SimpleDateFormat formatD8YYMD = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		formatD8YYMD.setLenient(false);

		SimpleDateFormat formatISO = new SimpleDateFormat("yyyy-MM-dd");
		formatISO.setLenient(false);

		if (value == null || value.toString().isBlank()) {
			return null;
		}

		switch (oavDefinition.getDataType()) {
		case DATE:
			return formatD8YYMD.format(value); // Direct conversion from Date object to String
		case STRING:
			try {
				// A string value must already be in yyyy-MM-dd form; otherwise "#ERR" is returned
				// instead of an exception.
				return formatD8YYMD.format(formatISO.parse(value.toString())); // Validates and normalizes
																						// the date String
			} catch (ParseException e) {
				return "#ERR";
			}
		default:
			throw new UnsupportedOperationException("Telbetix Date converter can't convert " + oavDefinition.getDataType());
		}
	}

	@Override
	/**
	* Converts a value from its string representation to a value represented by the OavDefinition.
	* This method is expected to convert string "YYYYMMDD" or other dates to the internal representation by OavDefinition.
	* 
	* @param oavDefinition the definition of the value
	* @param value the string to be converted
	* @return the converted value, or null if the conversion could not be performed
	*/
	public Object stringToValue(OavDefinition oavDefinition, String value) throws Exception {
		// Input is read as yyyyMMdd first, then as yyyy-MM-dd; e.g. "20240131" and "2024-01-31"
		// give the same date.
		SimpleDateFormat formatD8YYMD = new SimpleDateFormat("yyyyMMdd");
		formatD8YYMD.setLenient(false);

		SimpleDateFormat formatISO = new SimpleDateFormat("yyyy-MM-dd");
		formatISO.setLenient(false);

		switch (oavDefinition.getDataType()) {
		case DATE:
			try {
				return DateParser.parse(value, formatD8YYMD, formatISO);
			} catch (NullPointerException | ParseException e) {
				// A null or unparsable value yields null instead of an error.
				return null;
			}
		case STRING:
			try {
				// The STRING type always normalises to yyyy-MM-dd, whichever input format matched.
				return formatISO.format(DateParser.parse(value, formatD8YYMD, formatISO));
			} catch (Exception e) {
				return null;
			}
		default:
			throw new UnsupportedOperationException("Telbetix DATE converter can't convert " + oavDefinition.getDataType());
		}
	}
}
