/*
 * Builds two Jackson mappers once per process, one over YAML and one over JSON, and hands them out
 * through a lazily created singleton. Both share one module of custom deserializers for data
 * source and mapping definitions, and both skip unknown properties. Callers go through getInstance
 * and then ask for the mapper that matches the format they read.
 */
package com.telbetix.kokos.entities.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.MappingDefinition;
import com.telbetix.kokos.entities.utils.DataSourcesDefinitionDeserializer;
import com.telbetix.kokos.entities.utils.MappingDefinitionDeserializer;

/**
 * The entities' shared settings: the mappers of entity definitions, YAML (ENTITIES/*.yaml) and
 * JSON (definitions stored in MongoDB), which pick the data source and mapping classes by their
 * type.
 */
public class KokosTelbetixEntityConfiguration {

	private static KokosTelbetixEntityConfiguration instance;

	private final ObjectMapper yamlEntityDefinitionMapper;

	private final ObjectMapper jsonEntityDefinitionMapper;

	private KokosTelbetixEntityConfiguration() {
		// One module is registered on both mappers, so a definition resolves its data source and
		// mapping types through the same deserializers whether it is written in YAML or JSON.
		SimpleModule module = new SimpleModule();
		module.addDeserializer(DataSourceDefinition.class, new DataSourcesDefinitionDeserializer());
		module.addDeserializer(MappingDefinition.class, new MappingDefinitionDeserializer());
		yamlEntityDefinitionMapper = new ObjectMapper(new YAMLFactory());
		// An unknown key in a definition is skipped rather than failing the whole read.
		yamlEntityDefinitionMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		yamlEntityDefinitionMapper.registerModule(module);
		jsonEntityDefinitionMapper = new ObjectMapper();
		jsonEntityDefinitionMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		jsonEntityDefinitionMapper.registerModule(module);
	}

	/**
	 * The method is synchronized, so the null check and the construction happen as one step;
	 * otherwise two threads calling it first could each build a separate instance.
	 */
	public static synchronized KokosTelbetixEntityConfiguration getInstance() {
		if (instance == null) {
			instance = new KokosTelbetixEntityConfiguration();
		}
		return instance;
	}

	public ObjectMapper getYamlEntityDefinitionMapper() {
		return yamlEntityDefinitionMapper;
	}

	public ObjectMapper getJsonEntityDefinitionMapper() {
		return jsonEntityDefinitionMapper;
	}
}
