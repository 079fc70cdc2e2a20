/*
 * Builds a tool from a YAML block whose response.tree gives per-level field names, then maps a
 * two-level tree with one warning. The result is compared as parsed JSON, so key order does not
 * matter.
 */
package com.telbetix.kokos.mcp.server.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.mcptools.ToolYaml;
import com.telbetix.kokos.sdk.model.McpTool;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A FUN tool's tree answer shaped by the tool's response.tree block of tools.yaml: each level's
 * level_mappings rename the node fields, children go under children_field, messages follow.
 */
class TelbetixDataTreeMapperTest {

    @Test
    void levelMappingsOfTheToolRenameEachLevelsFields() throws Exception {
        // Level 0 renames value to order and the CUST cell to customer. Level 1 renames value to
        // item, and QTY has no mapping, so the expected output drops it.
        ToolYaml yaml = new ObjectMapper(new YAMLFactory()).readValue("""
                name: orders
                fun: F(TRE;ORDERS;TREE)
                response:
                  tree:
                    children_field: lines
                    level_mappings:
                      "0": {value: order, CUST: customer}
                      "1": {value: item}
                """, ToolYaml.class);
        McpTool tool = McpTool.from("orders", "SALES", yaml);
        String tree = """
                {"children": [{"value": "O-1", "cells": {"CUST": {"value": "Acme"}},
                               "children": [{"value": "Pen", "cells": {"QTY": {"value": "2"}}}]}],
                 "messages": [{"gravity": "WARNING", "message": "Partial"}]}""";

        // No provider is passed, so the tree must be mapped without any FUN or GraphQL call.
        List<McpSchema.Content> contents = new TelbetixDataTreeMapper().map(tree, tool, null);

        assertEquals(List.of(Map.of("order", "O-1", "customer", "Acme", "lines", List.of(Map.of("item", "Pen")))),
                new ObjectMapper().readValue(((McpSchema.TextContent) contents.get(0)).text(), List.class));
        // Messages come as a second content item in the form "[GRAVITY] text".
        assertEquals("[WARNING] Partial", ((McpSchema.TextContent) contents.get(1)).text());
    }
}
