/*
 * Reads the whole JSON object into a tree, picks the concrete structure type from its "type" text,
 * and binds the same tree to that type's management class.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;

import java.io.IOException;

public class TelbetixDataStructureDeserializator extends JsonDeserializer<TelbetixDataStructure> {

  @Override
  public TelbetixDataStructure deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    ObjectMapper mapper = (ObjectMapper) jp.getCodec();
    // Buffering into a tree lets the "type" field be read before binding, since the parser's
    // tokens can be consumed only once.
    JsonNode node = mapper.readTree(jp);
    TelbetixDataStructureType type = TelbetixDataStructureType.getFromDescription(node.get("type").asText());
    return mapper.treeToValue(node, type.getManagementClass());
  }
}
