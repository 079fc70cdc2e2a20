package com.telbetix.kokos.mcp.server.factory;

import com.telbetix.kokos.mcp.server.config.McpServerConfiguration;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.mcp.server.connectors.LegacyDataProvider;
import com.telbetix.kokos.mcp.server.http.filters.CorsFilter;
import com.telbetix.kokos.mcp.server.http.filters.RequestContextFilter;
import com.telbetix.kokos.mcp.server.json.SafeJacksonMcpJsonMapperSupplier;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessServerHandler;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStatelessServerTransport;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.Cookie;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * Factory for creating synchronous MCP servers.
 *
 * Provides methods for building synchronous MCP servers using
 * the HttpServletStatelessServerTransport with safe Jackson JSON mapping.
 */
public class McpSyncServerFactory {

    /**
     * Creates a Jetty-based MCP server instance.
     *
     * @param config Server configuration
     * @param endPointPath Jetty endpoint path
     * @param servletContextConsumer Servlet context configuration consumer
     * @return Configured McpStatelessSyncServer instance
     * @throws Exception if server creation fails
     */
public static McpStatelessSyncServer create(McpServerConfiguration config,
        String endPointPath,
        Consumer<ServletContextHandler> servletContextConsumer) throws Exception {

    // 1. Build the custom JSON mapper
    McpJsonMapper jsonMapper = new SafeJacksonMcpJsonMapperSupplier().get();

    // 2. Create the Unified Capabilities Manager
    UnifiedCapabilitiesManager capabilitiesManager = createCapabilitiesManager(config);

    // 3. Build the Stateless Transport Provider
    HttpServletStatelessServerTransport transport = HttpServletStatelessServerTransport.builder()
            .jsonMapper(jsonMapper)
            .messageEndpoint(endPointPath)
            .contextExtractor(httpRequest -> {
                // Only the headers listed here and the AuthToken cookie reach the transport
                // context. Every other header is dropped.
                Map<String, Object> headersMap = new HashMap<>();
                String[] headerNames = {
                        "X-Telbetix-Mcp-Capabilities",
                        "X-Telbetix-Mcp-Tools",
                        "Authorization",
                        "X-Data-Auth",
                        "X-Data-Auth-Properties",
                        "X-Data-Config",
                        "X-Data-Libs",
                        "X-Data-Batch",
                        "X-Data-Version"
                };
                for (String name : headerNames) {
                    String value = httpRequest.getHeader(name);
                    // Missing or blank headers are left out entirely instead of being stored as
                    // empty values.
                    if (value != null && !value.isBlank()) {
                        headersMap.put(name, value);
                    }
                }
                // Extract AuthToken from cookies
                Cookie[] cookies = httpRequest.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        // If several AuthToken cookies arrive, the last one wins, because each put
                        // overwrites the previous value.
                        if (cookie != null && "AuthToken".equals(cookie.getName())) {
                            headersMap.put("AuthToken", cookie.getValue());
                        }
                    }
                }
                // With nothing extracted, the shared EMPTY context is returned instead of an empty
                // map.
                return headersMap.isEmpty()
                        ? McpTransportContext.EMPTY
                        : McpTransportContext.create(headersMap);
            })
            .build();

    // 4. Configure Jetty Context and Filters
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");

    // Add the MCP Transport Servlet
    context.addServlet(new ServletHolder(transport), "/*");

    // Register the request context and CORS filters
    var dispatcherTypes = java.util.EnumSet.of(
            DispatcherType.REQUEST,
            DispatcherType.FORWARD,
            DispatcherType.INCLUDE,
            DispatcherType.ERROR);
    // Filters matching the same path run in the order they are registered, so RequestContextFilter
    // runs before CorsFilter. The ERROR dispatcher type means both filters also run on error
    // dispatches.
    context.addFilter(RequestContextFilter.class, "/*", dispatcherTypes);
    context.addFilter(CorsFilter.class, "/*", dispatcherTypes);

    // Allow customization by the caller
    servletContextConsumer.accept(context);

    // 5. Build the McpStatelessSyncServer
    McpStatelessSyncServer server = McpServer.sync(transport)
            .serverInfo("telbetix_mcp_server", "2.3.0")
            .capabilities(McpSchema.ServerCapabilities.builder()
                    .tools(true)
                    .build())
            .tools(capabilitiesManager.getAllStatelessTools())
            .build();

    // 6. Wrap the SDK's internal handler to apply capability filtering to
    // tools/list and to route tools/call through the capabilities manager.
    injectCapabilityFilteringDecorator(transport, capabilitiesManager);

    return server;
}

private static UnifiedCapabilitiesManager createCapabilitiesManager(
        McpServerConfiguration config) throws Exception {
    // The configured class name must name an IDataProvider with an accessible no-argument
    // constructor. An unknown name, a missing constructor or a wrong type throws, and create
    // fails.
    IDataProvider connector = (IDataProvider) Class.forName(config.getDataProvider())
            .getDeclaredConstructor()
            .newInstance();

    // Only LegacyDataProvider receives configuration, the URL. Other providers are built with no
    // settings.
    if (connector instanceof LegacyDataProvider) {
        ((LegacyDataProvider) connector).setUrl(config.getLegacyDataProviderUrl());
    }

    return new UnifiedCapabilitiesManager(connector);
}

/**
 * Replaces the SDK's mcpHandler field with a decorator that applies capability
 * filtering to tools/list responses.
 */
private static void injectCapabilityFilteringDecorator(
        HttpServletStatelessServerTransport transport,
        UnifiedCapabilitiesManager capabilitiesManager) throws Exception {

    // This depends on the SDK's private field name. If that name changes, NoSuchFieldException
    // propagates out of create.
    Field handlerField = HttpServletStatelessServerTransport.class.getDeclaredField("mcpHandler");
    handlerField.setAccessible(true);

    // This must stay after the server is built. The handler read here is the one present at this
    // moment, and any later assignment to the field would discard the decorator.
    McpStatelessServerHandler original = (McpStatelessServerHandler) handlerField.get(transport);

    McpStatelessServerHandler decorated = new CapabilityFilteringHandlerDecorator(original, capabilitiesManager);

    // Only this transport instance is changed; the server built above keeps using this transport.
    handlerField.set(transport, decorated);
}
}
