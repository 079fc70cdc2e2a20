/*
 * Converts between LocalDate values and eight-digit cell strings for the single sub-type D8*YYMD,
 * and rejects every other sub-type in both directions. Writing formats a LocalDate, or checks a
 * String by parsing it and then returns it unchanged. Reading parses the cell text into a
 * LocalDate. Blank input maps to an empty cell or to null.
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class D8Converter implements EntityConverter {
	/**
	 * Four-digit year, two-digit month and two-digit day, with no separators.
	 */
	private static final DateTimeFormatter YYMD_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

	@Override
	public String valueToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException {
		String entityClass = def.getEntityClass();
		// Null is handled before the sub-type check, so a null value never raises the unsupported
		// sub-type error.
		if (value == null) {
			return "";
		}

		if ("D8*YYMD".equals(entityClass)) {
			return toYymd(value);
		}

		throw new EntityConverterException("Unsupported D8 sub-type: " + entityClass);
	}

	@Override
	public LocalDate cellValueToValue(EntityOavDefinition def, Object telbetixCellValue) throws EntityConverterException {
		String entityClass = def.getEntityClass();
		// The cell must be a String; the cast runs before the sub-type check.
		String telbetixValue = (String) telbetixCellValue;
		switch (entityClass) {
		case "D8*YYMD" -> {
			if (telbetixValue == null || telbetixValue.isBlank()) {
				return null;
			}
			try {
				return LocalDate.parse(telbetixValue, YYMD_FORMAT);
			} catch (Exception e) {
				// Any parse failure is wrapped together with the offending text.
				throw new EntityConverterException("Invalid date string for D8*YYMD: " + telbetixValue, e);
			}
		}
		default -> throw new EntityConverterException("Unsupported D8 sub-type: " + entityClass);
		}
	}

	private String toYymd(Object value) throws EntityConverterException {
		if (value instanceof LocalDate date) {
			return YYMD_FORMAT.format(date);
		}

		if (value instanceof String str) {
			if (str.isBlank()) {
				return "";
			}
			try {
				// The parse only validates, so an accepted string is returned exactly as the
				// caller gave it.
				LocalDate.parse(str, YYMD_FORMAT);
				return str;
			} catch (Exception e) {
				throw new EntityConverterException("Invalid date string for D8*YYMD: " + str, e);
			}
		}

		// Any other type, LocalDateTime included, is rejected here.
		throw new EntityConverterException("Unsupported value type for D8*YYMD: " + value.getClass().getName());
	}
}
