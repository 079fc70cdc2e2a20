package com.telbetix.kokos.mcp.server.mappers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps an TELBETIX tree response ({@code TRE}) into an
 * {@link io.modelcontextprotocol.spec.McpSchema.EmbeddedResource
 * EmbeddedResource}.
 * 
 * <p>
 * The mapper first deserializes the raw TELBETIX JSON response into a
 * {@link TelbetixDataTree}. It then iterates through the individual messages
 * returned from the TELBETIX connector and adds each one as a {@link McpSchema
 * TextContent}
 * 
 * <p>
 * The mapper traverses the root node's children, transforming each one
 * recursively.
 * 
 */
public class TelbetixDataTreeMapper implements TelbetixResponseMapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixDataTreeMapper.class);

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	@Override
	public List<McpSchema.Content> map(String jsonResponse, McpTool tool, IDataProvider connector) {
		List<McpSchema.Content> contents = new ArrayList<>();

		try {
			TelbetixDataTree tree = OBJECT_MAPPER.readValue(jsonResponse, TelbetixDataTree.class);

			// Traverse the tree depth-first, tracking nesting level
			List<TelbetixDataNode> children = tree.getChildren();
			// A tree with no children still yields one content item, the serialized empty list
			// "[]".
			if (children == null) {
				children = List.of();
			}

			JsonNode levelMappings = tool.getTreeLevelMappings();
			String childrenField = tool.getTreeChildrenField();

			Object outputRoot;

			// A null or missing tree_level_mappings config skips transformation entirely, so nodes
			// are serialized with their own field names.
			if (levelMappings == null || levelMappings.isMissingNode()) {
				// No mapping: output as-is
				outputRoot = children;
			} else {
				// Parse level_mappings into Map<Integer, Map<String, String>>
				Map<Integer, Map<String, String>> levelMaps = parseLevelMappings(levelMappings);

				// Recursively transform the tree
				List<Map<String, Object>> transformed = new ArrayList<>();
				for (TelbetixDataNode child : children) {
					// Top-level children are level 0; levelMaps keys must match that numbering, so
					// a config key "0" applies to these nodes.
					transformed.add(transformNode(child, 0, levelMaps, childrenField));
				}
				outputRoot = transformed;
			}

			// Serialize as pretty-printed JSON
			String jsonTree = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(outputRoot);

			// The tree content always comes first in the list, ahead of any messages.
			contents.add(buildTreeContent(jsonTree, tool));

			// Add messages as text content
			contents.addAll(mapMessages(tree.getMessages()));

		} catch (Exception e) {
			// Any parse or mapping failure yields a single error TextContent instead of throwing,
			// so callers always get a non-empty list.
			LOGGER.error("Error processing TRE response", e);
			contents.add(new McpSchema.TextContent("Error processing tree response: " + e.getMessage()));
		}

		return contents;
	}

	/**
	 * Parses the level_mappings JSON node into a Map of level → (inputKey →
	 * outputKey).
	 */
	private Map<Integer, Map<String, String>> parseLevelMappings(JsonNode levelMappingsConfig) {
		Map<Integer, Map<String, String>> levelMaps = new java.util.LinkedHashMap<>();

		levelMappingsConfig.fields().forEachRemaining(entry -> {
			try {
				// Keys that are not integers are logged and skipped; the remaining levels are
				// still parsed.
				int level = Integer.parseInt(entry.getKey());
				Map<String, String> fieldMap = new java.util.LinkedHashMap<>();
				entry.getValue().fields()
						.forEachRemaining(fieldEntry -> fieldMap.put(fieldEntry.getKey(), fieldEntry.getValue().asText()));
				levelMaps.put(level, fieldMap);
			} catch (NumberFormatException e) {
				LOGGER.warn("Invalid level key in level_mappings: {}", entry.getKey());
			}
		});

		return levelMaps;
	}

	/**
	 * Transforms a single node into a Map using the field mappings for the given
	 * level, then recursively transforms children.
	 */
	private Map<String, Object> transformNode(TelbetixDataNode node, int level,
			Map<Integer, Map<String, String>> levelMaps, String childrenField) {

		Map<String, Object> result = new java.util.LinkedHashMap<>();
		Map<String, String> fieldMap = levelMaps.get(level);

		// Levels with no entry, or an empty one, keep name, value and every cell unmapped.
		if (fieldMap == null || fieldMap.isEmpty()) {
			if (node.getName() != null) {
				result.put("name", node.getName());
			}
			if (node.getValue() != null) {
				result.put("value", node.getValue());
			}
			// Also include any other cells present on this node
			node.getCells().forEach((k, v) -> result.put(k, cellValue(v)));
		} else {
			// Level has a mapping: build the node from the mapped fields only
			fieldMap.forEach((sourceKey, outputKey) -> {
				Object val = resolveNodeField(node, sourceKey);
				if (val != null) {
					// Mapped fields that resolve to null are omitted rather than written as null.
					result.put(outputKey, val);
				}
			});
		}

		// fun and obj are added at every level even when a mapping exists, and overwrite a mapped
		// output key of the same name.
		if (node.getFun() != null) {
			result.put("fun", node.getFun());
		}
		if (node.getObj() != null) {
			result.put("obj", node.getObj());
		}

		// Recursively process children
		List<TelbetixDataNode> nodeChildren = node.getChildren();
		if (nodeChildren != null && !nodeChildren.isEmpty()) {
			List<Map<String, Object>> childMaps = new ArrayList<>();
			for (TelbetixDataNode child : nodeChildren) {
				// Depth grows by one per recursion; nodes deeper than any configured level fall
				// back to the unmapped branch.
				childMaps.add(transformNode(child, level + 1, levelMaps, childrenField));
			}
			// Only nodes with children get the children key; leaves have no empty list.
			result.put(childrenField, childMaps);
		}

		return result;
	}

	/**
	 * Resolves a field by name from a node: checks special node properties (name,
	 * value, obj) first, then cells.
	 */
	private Object resolveNodeField(TelbetixDataNode node, String fieldName) {
		if ("name".equals(fieldName)) {
			return node.getName();
		}
		if ("value".equals(fieldName)) {
			return node.getValue();
		}
		if ("obj".equals(fieldName)) {
			return node.getObj();
		}
		TelbetixDataCell cell = node.getCells().get(fieldName);
		// A missing cell gives null (so the field is dropped), while a present cell with null
		// value gives "".
		return cell != null ? cellValue(cell) : null;
	}

	private static String cellValue(TelbetixDataCell cell) {
		return cell != null && cell.getValue() != null ? cell.getValue() : "";
	}

	/**
	 * Builds the tree content as an EmbeddedResource, created via reflection,
	 * falling back to TextContent when that fails.
	 */
	private McpSchema.Content buildTreeContent(String jsonTree, McpTool tool) {
		try {
			// Reflection keeps the class loadable when these schema types or constructors differ;
			// any failure, including linkage errors, falls back to plain text.
			Class<?> textResCls = Class.forName("io.modelcontextprotocol.spec.McpSchema$TextResourceContents");
			Class<?> embeddedCls = Class.forName("io.modelcontextprotocol.spec.McpSchema$EmbeddedResource");
			Object textRes = textResCls.getConstructor(String.class, String.class)
					.newInstance(tool.getTreeMimeType(), jsonTree);
			Object embeddedObj = embeddedCls.getConstructor(textResCls, String.class)
					.newInstance(textRes, tool.getTreeResourceUri());
			return (McpSchema.Content) embeddedObj;
		} catch (Throwable t) {
			LOGGER.debug("Falling back to TextContent for tree: {}", t.toString());
			return new McpSchema.TextContent(jsonTree);
		}
	}

	/**
	 * Maps the list of {@link TelbetixMessage} from the response into MCP
	 * {@link io.modelcontextprotocol.spec.McpSchema.TextContent} instances.
	 * Severity-prefixed when the gravity is not INFO (e.g. {@code [WARNING] ...}).
	 *
	 * @param messages the messages contained in the TELBETIX response; may be
	 *                 {@code null}
	 * @return a list containing one {@code TextContent} per message with a
	 *         non-null text
	 */
	static List<McpSchema.Content> mapMessages(List<TelbetixMessage> messages) {
		List<McpSchema.Content> contents = new ArrayList<>();
		if (messages == null) {
			return contents;
		}
		for (TelbetixMessage msg : messages) {
			// Messages with null text are dropped, so the result may be shorter than the input
			// list.
			if (msg.getMessage() != null) {
				// A null gravity counts as INFO, so such messages get no prefix.
				String gravity = msg.getGravity() != null ? msg.getGravity().name() : "INFO";
				String text = "INFO".equals(gravity) ? msg.getMessage() : String.format("[%s] %s", gravity, msg.getMessage());
				contents.add(new McpSchema.TextContent(text));
			}
		}
		return contents;
	}

}
