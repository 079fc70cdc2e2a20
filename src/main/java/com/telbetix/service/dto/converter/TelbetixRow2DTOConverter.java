package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.table.TelbetixRowDTO;

import it.zenviro.transformer.table.Row;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts a row's values to its DTO; convertBack2 gives back the values a Row is built from.
 */
public class TelbetixRow2DTOConverter {

	public TelbetixRowDTO convert(Row row) {
		TelbetixRowDTO dto = new TelbetixRowDTO();
		// Copied into a new map in the row's iteration order, so edits to the DTO leave the row
		// alone.
		dto.setFields(new LinkedHashMap<>(row.getValues()));
		return dto;
	}

	public Map<String, String> convertBack2(TelbetixRowDTO dto) {
		// Missing fields give a new empty map; otherwise the DTO's own map is returned, not a
		// copy.
		return dto.getFields() == null ? new LinkedHashMap<>() : dto.getFields();
	}
}
