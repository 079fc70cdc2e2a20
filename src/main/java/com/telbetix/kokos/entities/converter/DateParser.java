package com.telbetix.kokos.entities.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class to parse dates with primary and fallback formatters.
 */
final class DateParser {
	private DateParser() {
	}

	/**
	 * The fallback format is tried only when the primary one throws ParseException; its own
	 * exception propagates.
	 */
	static Date parse(String value, SimpleDateFormat primaryDateFormat, SimpleDateFormat fallbackDateFormat)
			throws ParseException {
		try {
			return primaryDateFormat.parse(value);
		} catch (ParseException e) {
			return fallbackDateFormat.parse(value);
		}
	}
}
