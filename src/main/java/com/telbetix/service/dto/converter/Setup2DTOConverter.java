package com.telbetix.service.dto.converter;

import com.telbetix.kokos.utils.xml.setup.Setup;
import com.telbetix.kokos.utils.xml.setup.SetupEntry;
import com.telbetix.kokos.utils.xml.setup.SetupKey;
import com.telbetix.service.dto.SetupDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a setup to its DTO and back: for each component, the attributes of each named entry. A
 * null setup gives a null DTO and the other way round.
 */
public class Setup2DTOConverter {

	public SetupDTO convert(Setup setup) {
		if (setup == null) {
			return null;
		}
		SetupDTO dto = new SetupDTO();
		dto.setContext(setup.getContext());
		dto.setTitle(setup.getTitle());
		// LinkedHashMap keeps components in the order getSetupKeys gives them, and entries in the
		// order of getAllSetupEntries.
		Map<String, Map<String, Map<String, String>>> components = new LinkedHashMap<>();
		// A setup without entries has no keys (null).
		for (SetupKey key : setup.getSetupKeys() == null ? List.<SetupKey>of() : setup.getSetupKeys()) {
			Map<String, Map<String, String>> entries = new LinkedHashMap<>();
			for (SetupEntry entry : setup.getAllSetupEntries(key)) {
				// The attributes go into a new map, so editing the DTO leaves the entry's own map
				// alone. An entry repeating a name replaces the earlier one.
				entries.put(entry.getName(), new LinkedHashMap<>(entry.getAttributes()));
			}
			// A setup given without a component is kept under a null key.
			components.put(key == null ? null : key.name(), entries);
		}
		dto.setComponents(components);
		return dto;
	}

	public Setup convertBack(SetupDTO dto) {
		if (dto == null) {
			return null;
		}
		Setup setup = new Setup();
		setup.setContext(dto.getContext());
		setup.setTitle(dto.getTitle());
		if (dto.getComponents() != null) {
			dto.getComponents().forEach((key, entries) -> entries
					.forEach((name, attributes) -> setup.setAttributes(key == null ? null : SetupKey.valueOf(key), name, attributes)));
		}
		return setup;
	}
}
