package com.telbetix.kokos.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public class StrikeUtils {

	/**
	 * Convert a date from generic input format to ISO format (YYYY-MM-DD).
	 * 
	 * @param input Date in one of the supported formats
	 * @return The date in ISO format, or null if the input is null or blank
	 * @throws IllegalArgumentException if the format is not supported or date is
	 *                                  invalid
	 */
	public static String convertiFormatoISO(String input) {
		// Blank input yields null instead of an exception, so callers must handle null.
		if (input == null || input.trim().isEmpty()) {
			return null;
		}

		// List of supported formats
		String[] formats = { "yyyy-MM-dd", // 2024-01-15
				"yyyyMMdd", // 20240115
				"yyyy/MM/dd", // 2024/01/15

				"dd-MM-yyyy", // 15-01-2024
				"ddMMyyyy", // 15012024
				"dd/MM/yyyy" // 15/01/2024
		};

		// Try each format
		for (String format : formats) {
			// Formats are tried in order and the first that parses wins; strict lengths mean
			// "20240115" fails yyyy-MM-dd and matches yyyyMMdd.
			try {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format.replace('y', 'u'))
						.withResolverStyle(ResolverStyle.STRICT);
				LocalDate date = LocalDate.parse(input, formatter);
				return date.format(DateTimeFormatter.ISO_LOCAL_DATE);//NOSONAR
			} catch (DateTimeParseException e) {
				// Try next format
			}
		}

		// Reached when no format fits or the date is impossible, e.g. 2024-02-30.
		throw new IllegalArgumentException("Unsupported date format: " + input);
	}
}
