/*
 * Builds MCP tool specifications, stateful or stateless, whose call handler runs a configured FUN.
 * The tool's name, description, JSON input schema and FUN are looked up in ToolsConfigLoader at
 * construction. Each call fills the FUN from its arguments inside a tracing span, sends it through
 * the IDataProvider and maps the response to content. The result is flagged as an error when any
 * step throws or the response carries an error message. Only the stateless handler fills and
 * clears HttpRequestContext around the call.
 */
package com.telbetix.kokos.mcp.server.toolspecs.base;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.config.TelbetixConstants;
import com.telbetix.kokos.mcp.server.config.ToolsConfigLoader;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.mcp.server.http.context.HttpRequestContext;
import com.telbetix.kokos.mcp.server.json.SafeJacksonMcpJsonMapperSupplier;
import com.telbetix.kokos.mcp.server.mappers.PlaceholderUtils;
import com.telbetix.kokos.mcp.server.mappers.TelbetixResponseMapperFactory;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Content;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for MCP tool specifications backed by a FUN template.
 *
 * <p>The tool's FUN is filled with the call arguments (${name} placeholders, and ${?name:...}
 * blocks kept only when the argument is given), run through the data provider, and its response
 * is turned into MCP content by the mapper of the FUN's data structure (EXB, TRE, FBK). A response
 * that carries an ERROR message makes the result an error.
 */
public class FunToolSpec {

    private static final Logger log = LoggerFactory.getLogger(FunToolSpec.class);
    /**
     * Turns the schema string into the tool's input schema in buildTool; OBJECT_MAPPER below
     * serves only hasErrorMessage.
     */
    private static final McpJsonMapper MCP_JSON_MAPPER = new SafeJacksonMcpJsonMapperSupplier().get();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    protected final String capability;
    protected final String toolName;
    protected final McpTool tool;
    protected final IDataProvider connector;

    public FunToolSpec(String capability, String toolName, IDataProvider connector) {
        this.capability = capability;
        this.toolName = toolName;
        // Resolved once, here, so every call of this spec reuses the same McpTool.
        this.tool = ToolsConfigLoader.getInstance().getTool(capability, toolName);
        this.connector = connector;
    }

    public static McpServerFeatures.SyncToolSpecification create(String capability, String toolName,
            IDataProvider connector) {
        return new FunToolSpec(capability, toolName, connector).create();
    }

    public static McpStatelessServerFeatures.SyncToolSpecification createStateless(
            String capability, String toolName, IDataProvider connector) {
        return new FunToolSpec(capability, toolName, connector).createStateless();
    }

    public McpStatelessServerFeatures.SyncToolSpecification createStateless() {
        return McpStatelessServerFeatures.SyncToolSpecification.builder()
                .tool(buildTool())
                .callHandler((ctx, req) -> {
                    // Filled from the transport context for the length of the call and cleared in
                    // finally, so a pooled thread keeps nothing even when execution throws.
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
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(buildTool())
                .callHandler((exchange, req) -> handleToolExecution(req.arguments()))
                .build();
    }

    private McpSchema.Tool buildTool() {
        // Map.of rejects null values, so a null capability or FUN fails when the spec is built,
        // not at call time.
        return McpSchema.Tool.builder()
                .name(tool.getName())
                .description(tool.getDescription())
                .inputSchema(MCP_JSON_MAPPER, tool.getSchema())
                .meta(Map.of("capability", capability, "fun", tool.getFun()))
                .build();
    }

    public CallToolResult handleToolExecution(Map<String, Object> arguments) {
        List<Content> contents;
        boolean isError = false;

        // The span is closed by try-with-resources, and an exception from any step inside, the
        // provider call and the mapper included, lands in the catch below.
        try (TelbetixSpan toolSpan = new TelbetixSpan()) {
            toolSpan.startSpan("MCP FUN Tool");
            toolSpan.setAttribute("mcp.tool.capability", capability)
                    .setAttribute("mcp.tool.name", toolName);

            // A missing argument and an argument holding null both resolve to null, which drops
            // its conditional block; other values go through String.valueOf, so {code: 42} fills
            // ${code} with 42, and a null arguments map makes every lookup return null.
            String fun = PlaceholderUtils.substituteWithConditionals(tool.getFun(), name -> {
                Object value = arguments != null ? arguments.get(name) : null;
                return value != null ? String.valueOf(value) : null;
            });
            log.debug("Executing FUN: {}", fun);

            String responseBody = connector.executeFun(fun);
            // The mapper is picked from the tool and its unfilled FUN template, not the
            // substituted string; a successfully mapped response can still be flagged as an error
            // on the next line.
            contents = TelbetixResponseMapperFactory.getMapper(tool, tool.getFun()).map(responseBody, tool, connector);
            isError = hasErrorMessage(responseBody);
        } catch (Exception e) {
            log.error("Error executing FUN tool: {} - {}", capability + "." + toolName, e.getMessage(), e);
            isError = true;
            // With an error format, e.getMessage() fills it, e.g. "Failed: %s" gives "Failed:
            // timeout"; without one, the tool's error message, or else the default, is followed by
            // ": " and the message, e.g. "KO: timeout".
            String errorFormat = tool.getErrorResponseFormat();
            contents = List.of(new TextContent(errorFormat != null
                    ? String.format(errorFormat, e.getMessage())
                    : (tool.getErrorMessage() != null ? tool.getErrorMessage() : TelbetixConstants.DEFAULT_ERROR_MESSAGE)
                            + ": " + e.getMessage()));
        }

        return CallToolResult.builder()
                .content(contents)
                .isError(isError)
                .build();
    }

    private static boolean hasErrorMessage(String responseBody) {
        try {
            // path() yields a missing node when there is no messages field, and iterating that
            // node visits nothing, so such a response is not an error.
            for (JsonNode message : OBJECT_MAPPER.readTree(responseBody).path("messages")) {
                // A message without gravity reads as an empty string, and the match against
                // ERROR_GRAVITY is exact and case-sensitive.
                if (TelbetixConstants.ERROR_GRAVITY.equals(message.path("gravity").asText())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A body that is not JSON is not an error by itself; it is only logged at debug level,
            // and the method returns false.
            log.debug("FUN response is not JSON: {}", e.getMessage());
        }
        return false;
    }
}
