/*
 * Turns a list of strings into one semicolon-joined cell and splits such a cell back into a list.
 * For example, ["a","b"] becomes "a;b", and "a;b" becomes [a, b].
 */
package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This converters under JL return a concatenation of List values adding a
 * delimiter, without any escaping.
 * 
 */
public class JLConverter implements EntityConverter {

	private static final String DELIMITER = ";";

	@Override
	public String valueToCellValue(String entityClass, Object value) throws EntityConverterException {
		if (value instanceof List<?>) {
			final List<?> list = (List<?>) value;

			if (list.isEmpty()) {
				return "";
			}

			// A list that holds only nulls also yields an empty cell.
			final Object firstNonNull = list.stream().filter(Objects::nonNull).findFirst().orElse(null);
			if (firstNonNull == null) {
				return "";
			}

			// The element type comes from the first non-null element, and any other exact class
			// fails, subclasses included.
			final Class<?> elementType = firstNonNull.getClass();
			final boolean mixedTypes = list.stream().filter(Objects::nonNull)
					.anyMatch(item -> !elementType.equals(item.getClass()));
			if (mixedTypes) {
				throw new EntityConverterException();
			}

			// Only String elements can be joined; every other element type is rejected.
			switch (elementType.getSimpleName()) {
			case "String":
				return list.stream().map(item -> (String) item).collect(Collectors.joining(DELIMITER));
			default:
				throw new EntityConverterException();
			}
		}
		// Values that are not lists are rejected.
		throw new EntityConverterException();
	}

	@Override
	public Object cellValueToValue(String entityClass, String telbetixValue) throws EntityConverterException {
		switch (entityClass) {
		case String entityClazz when entityClazz.startsWith("JL") -> {
			// A blank or null cell reads as an empty immutable list. String.split drops trailing
			// empty pieces, so "a;" reads as [a].
			return telbetixValue != null && !telbetixValue.isBlank() ? List.of(telbetixValue.split(DELIMITER)) : List.of();
		}
		default -> throw new EntityConverterException();
		}
	}
}
