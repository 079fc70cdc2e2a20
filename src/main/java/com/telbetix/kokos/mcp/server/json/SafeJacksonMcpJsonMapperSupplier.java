/*
 * Supplies the MCP SDK with a JSON mapper backed by Jackson defaults.
 */
package com.telbetix.kokos.mcp.server.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.McpJsonMapperSupplier;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;

public class SafeJacksonMcpJsonMapperSupplier implements McpJsonMapperSupplier {

    /**
     * Each call builds a fresh ObjectMapper, so callers never share one instance.
     */
    @Override
    public McpJsonMapper get() {
        // Plain Jackson mapper with no custom configuration.
        return new JacksonMcpJsonMapper(new ObjectMapper());
    }
}
