/*
 * Builds MCP tool specifications, in a stateful or a stateless form, whose call handler sends a
 * configured GraphQL query through a data provider and turns the JSON reply into text content. The
 * constructor loads the tool definition from the shared configuration loader and extracts the root
 * field name from the query. A bad query therefore fails when the tool is built, not when it is
 * called. Every call goes through handleToolExecution, which opens tracing spans, fetches the
 * response and branches on its top-level keys. It reports each failure as a result flagged as an
 * error instead of throwing. Subclasses can replace the protected hooks to change the query, the
 * extraction or the formatting.
 */
package com.telbetix.kokos.mcp.server.toolspecs.base;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.config.ToolsConfigLoader;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.mcp.server.http.context.HttpRequestContext;
import com.telbetix.kokos.mcp.server.json.SafeJacksonMcpJsonMapperSupplier;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Content;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for MCP {@link McpServerFeatures.SyncToolSpecification} backed by a GraphQL query.
 *
 * <p>The GraphQL query is read from the tool configuration and sent as-is to the endpoint.
 * The root field name is inferred from the query to extract the list from the response data
 * for formatting.
 */
public class GraphQLToolSpec {

    private static final Logger log = LoggerFactory.getLogger(GraphQLToolSpec.class);
    private static final McpJsonMapper MCP_JSON_MAPPER = new SafeJacksonMcpJsonMapperSupplier().get();

    /**
     * Matches the first word after the first opening brace, skipping whitespace; for "{
     * tasks(limit: 5) { id } }" and for "query Q { tasks { id } }" group 1 is "tasks" in both
     * cases.
     */
    private static final Pattern ROOT_FIELD = Pattern.compile("\\{\\s*(\\w+)");

    protected final String capability;
    protected final String toolName;
    protected final McpTool tool;
    protected final IDataProvider connector;

    /** Root field inferred from the GraphQL query — e.g. "tasks" from "{ tasks(...) { ... } }" */
    private final String rootFieldName;

    public GraphQLToolSpec(String capability, String toolName, IDataProvider connector) {
        this.capability = capability;
        this.toolName = toolName;
        // The tool must be configured for this capability and name, because the query it holds is
        // read on the next line.
        this.tool = ToolsConfigLoader.getInstance().getTool(capability, toolName);
        this.connector = connector;
        // inferRootField throws IllegalArgumentException for a blank query or one with no word
        // after a brace, so construction fails for such a tool.
        this.rootFieldName = inferRootField(tool.getGraphQLQuery());

        log.debug("GraphQLToolSpec for {}.{} — inferred root field: {}",
                capability, toolName, rootFieldName);
    }

    public static McpServerFeatures.SyncToolSpecification create(String capability, String toolName,
            IDataProvider connector) {
        return new GraphQLToolSpec(capability, toolName, connector).create();
    }

    public static McpStatelessServerFeatures.SyncToolSpecification createStateless(
            String capability, String toolName, IDataProvider connector) {
        return new GraphQLToolSpec(capability, toolName, connector).createStateless();
    }

    public McpStatelessServerFeatures.SyncToolSpecification createStateless() {
        return McpStatelessServerFeatures.SyncToolSpecification.builder()
                .tool(buildTool())
                .callHandler((ctx, req) -> {
                    // The request context is filled from the transport context before execution
                    // and cleared in finally, so the values set here do not stay behind after the
                    // call, even if handling throws.
                    HttpRequestContext.initializeFrom(ctx);
                    try {
                        return handleToolExecution(req.arguments());
                    } finally {
                        HttpRequestContext.clear();
                    }
                })
                .build();
    }

    public McpServerFeatures.SyncToolSpecification create() {
        // The stateful variant ignores the exchange and never fills HttpRequestContext, so code
        // reading it during the call sees only what was set elsewhere.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(buildTool())
                .callHandler((exchange, req) -> handleToolExecution(req.arguments()))
                .build();
    }

    private McpSchema.Tool buildTool() {
        // The metadata always carries the capability and carries the raw query only when one is
        // configured.
        Map<String, Object> meta = new HashMap<>();
        meta.put("capability", capability);
        if (tool.getGraphQLQuery() != null) {
            meta.put("graphql", tool.getGraphQLQuery());
        }
        return McpSchema.Tool.builder()
                .name(tool.getName())
                .description(tool.getDescription())
                .inputSchema(MCP_JSON_MAPPER, tool.getSchema())
                .meta(meta)
                .build();
    }

    /**
     * Runs one call: the query, then the backend call, then parsing and a branch on the response
     * keys. Any exception, including a body that is not JSON, is caught at the end and turned into
     * an error result, so callers always get a CallToolResult.
     */
    public McpSchema.CallToolResult handleToolExecution(Map<String, Object> arguments) {
        List<Content> contents = new ArrayList<>();
        boolean isError = false;

        try (TelbetixSpan toolSpan = new TelbetixSpan()) {
            toolSpan.startSpan("MCP GraphQL Tool");
            toolSpan.setAttribute("mcp.tool.capability", capability)
                    .setAttribute("mcp.tool.name", toolName);

            // Goes through the overridable hook; the base version ignores the arguments and
            // returns the configured query unchanged.
            String query = getGraphQLQuery(arguments);
            log.debug("Executing GraphQL query: {}", query);

            String responseBody;
            // This span wraps only the connector call, so its duration leaves out parsing and
            // formatting.
            try (TelbetixSpan backendSpan = new TelbetixSpan()) {
                backendSpan.startSpan("GraphQL Backend Call");
                responseBody = connector.callGraphQLEndpoint(query);
            }
            log.debug("Received GraphQL response: {}", responseBody);

            if (responseBody != null) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode responseNode = mapper.readTree(responseBody);

                // "errors" is checked before "data", so a reply carrying both partial data and
                // errors is reported only as an error.
                if (responseNode.has("errors")) {
                    toolSpan.setAttribute("mcp.tool.error", true);
                    isError = true;
                    JsonNode errors = responseNode.get("errors");
                    contents.addAll(handleGraphQLErrors(errors));
                } else if (responseNode.has("error")) {
                    toolSpan.setAttribute("mcp.tool.error", true);
                    isError = true;
                    JsonNode errorNode = responseNode.get("error");
                    contents.addAll(handleGraphQLErrors(errorNode));
                } else if (responseNode.has("data")) {
                    try (TelbetixSpan mappingSpan = new TelbetixSpan()) {
                        mappingSpan.startSpan("GraphQL Response Mapping");
                        JsonNode data = responseNode.get("data");
                        contents.addAll(handleSuccessResponse(data, arguments));
                    }
                } else {
                    // A JSON reply with none of the three keys, such as {"foo":1}, is marked as an
                    // error.
                    isError = true;
                    contents.add(new TextContent("Invalid GraphQL response format"));
                }
            } else {
                isError = true;
                contents.add(new TextContent("No response received from GraphQL endpoint"));
            }
        } catch (Exception e) {
            log.error("Error executing GraphQL tool: {} - {}", capability + "." + toolName,
                    e.getMessage(), e);
            isError = true;
            contents.addAll(handleException(e));
        }

        return CallToolResult.builder()
                .content(contents)
                .isError(isError)
                .build();
    }

    /** Reads the GraphQL query from configuration. Override for dynamic queries. */
    protected String getGraphQLQuery(Map<String, Object> arguments) {
        return tool.getGraphQLQuery();
    }

    /**
     * For data {"tasks":[{"id":1},{"id":2}]} with root "tasks", two contents are returned. A
     * missing root or a non-array value gives "No data found for <name>". An empty array gives an
     * empty list with no message at all.
     */
    protected List<Content> handleSuccessResponse(JsonNode dataNode, Map<String, Object> arguments) {
        JsonNode listNode = extractDataNode(dataNode, rootFieldName);
        if (listNode != null && listNode.isArray()) {
            return processDataItems(listNode, tool.getResponseFormat());
        }
        return List.of(new TextContent(
                String.format("No data found for %s", tool.getName())));
    }

    /**
     * Messages are joined with "; ": [{"message":"a"},{"message":"b"}] becomes "a; b". That text
     * is put into the configured error format through its %s, or prefixed with "GraphQL Error: "
     * when no format is set.
     */
    protected List<Content> handleGraphQLErrors(JsonNode errorsNode) {
        List<Content> contents = new ArrayList<>();
        if (errorsNode.isArray() && errorsNode.size() > 0) {
            StringBuilder errorMessages = new StringBuilder();
            for (JsonNode error : errorsNode) {
                if (errorMessages.length() > 0) {
                    errorMessages.append("; ");
                }
                errorMessages.append(error.get("message").asText());
            }
            String errorFormat = tool.getErrorResponseFormat();
            if (errorFormat != null) {
                contents.add(new TextContent(String.format(errorFormat, errorMessages.toString())));
            } else {
                contents.add(new TextContent("GraphQL Error: " + errorMessages.toString()));
            }
        } else {
            contents.add(new TextContent("An error occurred during operation"));
        }
        return contents;
    }

    /**
     * Uses the same configured error format as GraphQL errors, filled with the exception message.
     */
    protected List<Content> handleException(Exception e) {
        List<Content> contents = new ArrayList<>();
        String errorFormat = tool.getErrorResponseFormat();
        if (errorFormat != null) {
            contents.add(new TextContent(String.format(errorFormat, e.getMessage())));
        } else {
            contents.add(new TextContent("Error: " + e.getMessage()));
        }
        return contents;
    }

    /**
     * Looks up only a single top-level key of the data object; a dotted path is treated as one
     * literal key name.
     */
    protected JsonNode extractDataNode(JsonNode dataNode, String path) {
        return dataNode.has(path) ? dataNode.get(path) : null;
    }

    /**
     * Each array element is written as compact JSON and put into the response format, one
     * TextContent per element; with format "Task: %s", {"id":1} becomes Task: {"id":1}.
     */
    protected List<Content> processDataItems(JsonNode dataItems, String responseFormat) {
        List<Content> contents = new ArrayList<>();
        if (dataItems != null && dataItems.isArray()) {
            for (JsonNode item : dataItems) {
                contents.add(new TextContent(String.format(responseFormat, item.toString())));
            }
        }
        return contents;
    }

    private static String inferRootField(String query) {
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException(
                    "GraphQL query is null or blank — cannot infer root field");
        }
        Matcher m = ROOT_FIELD.matcher(query);
        // find searches anywhere in the query, so text before the first brace, such as an
        // operation name, is skipped.
        if (m.find()) {
            return m.group(1);
        }
        throw new IllegalArgumentException(
                "Cannot infer root field from GraphQL query: " + query);
    }
}
