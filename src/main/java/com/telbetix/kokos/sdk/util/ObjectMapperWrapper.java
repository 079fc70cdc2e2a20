/*
 * Builds two static mappers once, when the class loads: one for JSON and one over a YAMLFactory
 * for YAML, both configured the same way. The getters hand out the JSON mapper itself, or readers
 * and writers derived from one of the mappers.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

/**
 * The process-wide JSON mapper of the SDK: unknown properties are ignored when reading.
 */
public final class ObjectMapperWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * YAMLFactory makes this mapper read YAML text into the same annotated classes the JSON mapper
     * uses.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ObjectMapperWrapper() {
    }

    /**
     * Returns the shared instance, so any configuration change made through it affects every later
     * reader and writer this class hands out.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static ObjectReader getReader() {
        return MAPPER.reader();
    }

    public static ObjectWriter getWriter() {
        return MAPPER.writer();
    }

    public static ObjectReader getYamlReader() {
        return YAML_MAPPER.reader();
    }
}
