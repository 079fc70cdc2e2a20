package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.mcp;

import org.eclipse.jetty.proxy.ProxyHandler;

/**
 * Proxy handler that forwards MCP traffic to an underlying MCP server.
 *
 * Currently it is a thin wrapper around {@link ProxyHandler.Reverse}.
 */
public class McpRequestHandler extends ProxyHandler.Reverse {

    /**
     * Creates a reverse proxy to the given MCP endpoint.
     *
     * @param uriPattern regex matched against the incoming request URI
     * @param uriReplacement replacement producing the URI of the MCP server to forward to
     */
    public McpRequestHandler(String uriPattern, String uriReplacement) {
        // Jetty's reverse proxy applies this regex and replacement to each incoming URI to build
        // the URI of the MCP server it forwards to.
        super(uriPattern, uriReplacement);
    }

}
