package com.telbetix.kokos.mcp.server.mappers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps an TELBETIX response whose structure type is {@code FBK} (TelbetixFeedback)
 * into a collection of MCP {@link io.modelcontextprotocol.spec.McpSchema.Content}
 * instances.
 *
 * <p>The responses produced by this type of structure contain a list of
 * {@link com.telbetix.kokos.sdk.model.data.TelbetixMessage TelbetixMessage}: the mapper
 * converts each message into a
 * {@link io.modelcontextprotocol.spec.McpSchema.TextContent TextContent}.
 *
 * <p>If the TELBETIX backend returns a feedback with no messages — which means the
 * operation succeeded silently — the configured {@code tool.getSuccessMessage()}
 * is returned as a single text content, defaulting to
 * {@code "Operation completed successfully"} when no message is configured.
 */
public class TelbetixFeedbackMapper implements TelbetixResponseMapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixFeedbackMapper.class);

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	@Override
	public List<McpSchema.Content> map(String jsonResponse, McpTool tool, IDataProvider connector) {
		List<McpSchema.Content> contents = new ArrayList<>();

		try {
			TelbetixFeedback feedback = OBJECT_MAPPER.readValue(jsonResponse, TelbetixFeedback.class);

			// Reuses the tree mapper's message formatting, so feedback and tree messages share the
			// same severity prefixes.
			List<McpSchema.Content> messages = TelbetixDataTreeMapper.mapMessages(feedback.getMessages());
			// An empty result also covers messages that all had null text, not only a missing or
			// empty list.
			if (messages.isEmpty()) {
				String successMessage = tool.getSuccessMessage();
				contents.add(new McpSchema.TextContent(
						successMessage != null ? successMessage : "Operation completed successfully"));
			} else {
				contents.addAll(messages);
			}

		} catch (Exception e) {
			// Errors are reported as content rather than thrown, so the caller always receives
			// exactly one item on failure.
			LOGGER.error("Error processing FBK response", e);
			contents.add(new McpSchema.TextContent("Error processing feedback response: " + e.getMessage()));
		}

		return contents;
	}

}
