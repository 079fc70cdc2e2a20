/*
 * Lazily builds one shared Jackson ObjectMapper for reading YAML entity definitions. The
 * constructor calls WanderlustBootstrap.initialize. It then registers custom deserializers for
 * DataSourceDefinition and WanderlustEntityOavMappingDefinition, whose concrete subclasses, such
 * as the file ones, cannot be chosen by plain bean mapping. Finally it turns off failure on
 * unknown properties. Callers reach the mapper only through getInstance.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.DataSourcesDefinitionDeserializer;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.MappingDefinitionDeserializer;

public class KokosTelbetixEntityConfiguration {

  public static final String TELBETIX_ENTITY_SOURCES_PATH = "ENTITIES";

  public static final int ENTITY_CACHE_DB = 1;

  private final ObjectMapper yamlEntityDefinitionMapper;

  private static KokosTelbetixEntityConfiguration instance;

  /**
   * Private, so getInstance is the only way to obtain the mapper.
   */
  private KokosTelbetixEntityConfiguration() {
    WanderlustBootstrap.initialize();
    SimpleModule module = new SimpleModule();
    module.addDeserializer(DataSourceDefinition.class, new DataSourcesDefinitionDeserializer());
    module.addDeserializer(
        WanderlustEntityOavMappingDefinition.class, new MappingDefinitionDeserializer());
    yamlEntityDefinitionMapper = new ObjectMapper(new YAMLFactory());
    // With this off, YAML keys that have no matching property are skipped instead of failing the
    // whole read.
    yamlEntityDefinitionMapper.configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    yamlEntityDefinitionMapper.registerModule(module);
  }

  /**
   * Builds the instance on the first call and returns the same one afterwards. The field is read
   * and written without any locking.
   */
  public static KokosTelbetixEntityConfiguration getInstance() {
    if (instance == null) {
      instance = new KokosTelbetixEntityConfiguration();
    }
    return instance;
  }

  public ObjectMapper getYamlEntityDefinitionMapper() {
    return yamlEntityDefinitionMapper;
  }
}
