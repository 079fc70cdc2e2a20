package com.telbetix.kokos.mcp.server.mappers;

import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.McpTool;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

/**
 * Declines the mapping contracts for the different TELBETIX response typologies.
 * <p>
 * Concrete implementations transform the raw TELBETIX JSON response into a
 * list of {@link io.modelcontextprotocol.spec.McpSchema.Content Content}
 * object. Implementations differ in the specific business
 * logic, returning different family of MCP content.
 */
public interface TelbetixResponseMapper {

	/**
	 * Maps TELBETIX response to a collection of MCP Content objects.
	 *
	 * @param jsonResponse the raw JSON response from the TELBETIX connector
	 * @param tool         the tool configuration that defines how to map the response
	 * @param connector    the data provider that produced the response
	 * @return a List of Content items
	 */
	List<McpSchema.Content> map(String jsonResponse, McpTool tool, IDataProvider connector);
}
