/*
 * Wraps the MCP SDK's stateless request handler so that tools/list and tools/call are answered
 * from a UnifiedCapabilitiesManager. Every other request, and all notifications, pass straight to
 * the wrapped handler. For tools/list, the capabilities value in the transport context selects
 * specs from the manager, and an optional tools value narrows them by name. For tools/call, the
 * named tool is looked up among the manager's specs for the "*" list and its handler is invoked
 * synchronously. A missing tool or any exception hands the request back to the wrapped handler.
 */
package com.telbetix.kokos.mcp.server.factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.http.context.HttpRequestContext;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.server.McpStatelessServerHandler;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Intercepting decorator for {@link McpStatelessServerHandler} that applies
 * capability and tool-level filtering to the {@code tools/list} response.
 *
 * <p>This decorator also <b>intercepts {@code tools/call}</b> and routes it to the
 * live {@link UnifiedCapabilitiesManager}, falling back to the delegate when the
 * tool is not found there or the call fails.</p>
 *
 * <pre>
 *  tools/list  →  capabilitiesManager.getStatelessToolsForCapabilities(capabilities)  →  filtered response
 *  tools/call  →  capabilitiesManager.getStatelessToolsForCapabilities(["*"])          →  tool.callHandler()
 * </pre>
 */
public class CapabilityFilteringHandlerDecorator implements McpStatelessServerHandler {

    private static final Logger logger = LoggerFactory.getLogger(CapabilityFilteringHandlerDecorator.class);

    /**
     * These keys must match the names the transport's context extractor stores header values
     * under; a mismatch makes both resolvers fall back to "*".
     */
    private static final String CAPABILITIES_KEY = "X-Telbetix-Mcp-Capabilities";
    private static final String TOOLS_KEY = "X-Telbetix-Mcp-Tools";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final McpStatelessServerHandler delegate;
    private final UnifiedCapabilitiesManager capabilitiesManager;

    public CapabilityFilteringHandlerDecorator(McpStatelessServerHandler delegate,
                                                UnifiedCapabilitiesManager capabilitiesManager) {
        this.delegate = delegate;
        this.capabilitiesManager = capabilitiesManager;
    }

    @Override
    public Mono<McpSchema.JSONRPCResponse> handleRequest(McpTransportContext transportContext,
                                                McpSchema.JSONRPCRequest request) {
        if ("tools/list".equals(request.method())) {
            return handleToolsList(transportContext, request);
        }
        if ("tools/call".equals(request.method())) {
            return handleToolsCall(transportContext, request);
        }
        return delegate.handleRequest(transportContext, request);
    }

    @Override
    public Mono<Void> handleNotification(McpTransportContext transportContext,
                                          McpSchema.JSONRPCNotification notification) {
        return delegate.handleNotification(transportContext, notification);
    }

    /**
     * Routes {@code tools/call} directly to the live {@link UnifiedCapabilitiesManager},
     * falling back to the delegate when the tool is not found or the call fails.
     */
    @SuppressWarnings("unchecked")
    private Mono<McpSchema.JSONRPCResponse> handleToolsCall(McpTransportContext transportContext,
                                                   McpSchema.JSONRPCRequest request) {
        try {
            // Jackson maps the raw params object onto CallToolRequest. A shape it cannot convert
            // throws and takes the delegate fallback in the catch below.
            McpSchema.CallToolRequest callRequest = OBJECT_MAPPER.convertValue(
                    request.params(), McpSchema.CallToolRequest.class);
            String toolName = callRequest.name();

            // Resolve the tool from the live capabilities manager
            var allSpecs = capabilitiesManager.getStatelessToolsForCapabilities(List.of("*"));
            // Lookup uses the "*" list rather than the request's headers, and the first spec whose
            // name equals the requested one wins. If the request has no name, equals on null
            // throws and the catch forwards to the delegate.
            var matchingSpec = allSpecs.stream()
                    .filter(s -> toolName.equals(s.tool().name()))
                    .findFirst()
                    .orElse(null);

            if (matchingSpec == null) {
                logger.debug("Tool '{}' not found in live registry, falling back to delegate", toolName);
                return delegate.handleRequest(transportContext, request);
            }

            logger.debug("Routing tools/call for '{}' through live capabilitiesManager", toolName);

            // The handler runs on the calling thread before the Mono is built, so its result or
            // exception is produced here rather than at subscription.
            McpSchema.CallToolResult result =
                    matchingSpec.callHandler().apply(transportContext, callRequest);

            return Mono.just(new McpSchema.JSONRPCResponse("2.0", request.id(), result, null));

        } catch (Exception e) {
            logger.error("Error handling tools/call — falling back to delegate: {}", e.getMessage(), e);
            // Exceptions from the tool handler itself also land here, so a failed call is handled
            // again by the delegate rather than returned as an error.
            return delegate.handleRequest(transportContext, request);
        }
    }

    private Mono<McpSchema.JSONRPCResponse> handleToolsList(McpTransportContext transportContext,
                                                   McpSchema.JSONRPCRequest request) {
        List<String> capabilities = resolveCapabilities(transportContext);
        logger.debug("Filtering tools/list for capabilities: {}", capabilities);

        List<McpStatelessServerFeatures.SyncToolSpecification> specs =
                capabilitiesManager.getStatelessToolsForCapabilities(capabilities);

        // Apply X-Telbetix-Mcp-Tools filtering if present
        List<String> allowedTools = resolveTools(transportContext);
        // Example: a tools value parsed to ["a","b"] keeps only the specs named a or b from the
        // capability-selected set. An absent or blank value yields ["*"] and skips this step.
        if (!allowedTools.contains("*")) {
            logger.debug("Further filtering tools/list by tool names: {}", allowedTools);
            specs = specs.stream()
                    .filter(s -> allowedTools.contains(s.tool().name()))
                    .toList();
        }

        List<McpSchema.Tool> tools = specs.stream()
                .map(McpStatelessServerFeatures.SyncToolSpecification::tool)
                .toList();

        // A null next cursor returns the whole filtered list in one page.
        McpSchema.ListToolsResult result = new McpSchema.ListToolsResult(tools, null);

        return Mono.just(new McpSchema.JSONRPCResponse("2.0", request.id(), result, null));
    }

    private List<String> resolveTools(McpTransportContext transportContext) {
        Object value = transportContext.get(TOOLS_KEY);
        // Non-string or blank values are ignored, so only a present, non-blank value narrows the
        // list.
        if (value instanceof String toolsHeader && !toolsHeader.isBlank()) {
            return HttpRequestContext.parseCapabilities(toolsHeader);
        }
        return List.of("*");
    }

    private List<String> resolveCapabilities(McpTransportContext transportContext) {
        Object capabilitiesValue = transportContext.get(CAPABILITIES_KEY);
        if (capabilitiesValue instanceof String capHeader && !capHeader.isBlank()) {
            return HttpRequestContext.parseCapabilities(capHeader);
        }
        return List.of("*");
    }
}
