package com.telbetix.kokos.mcp.server.http.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Lets browser clients of other origins call the MCP endpoint: the calling origin is allowed, without
 * credentials (a foreign page cannot use the AuthToken cookie), with the auth, data and MCP headers;
 * a preflight OPTIONS request is answered here.
 */
public class CorsFilter implements Filter {

    private static final String ALLOWED_METHODS = "GET, POST, DELETE, OPTIONS";
    private static final String ALLOWED_HEADERS = "Content-Type, Accept, Authorization, MCP-Protocol-Version, "
            + "X-Telbetix-Mcp-Capabilities, X-Telbetix-Mcp-Tools, X-Data-Auth, "
            + "X-Data-Auth-Properties, X-Data-Config, X-Data-Libs, X-Data-Batch, X-Data-Version";

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String origin = request.getHeader("Origin");
        if (origin != null && !origin.isBlank()) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.addHeader("Vary", "Origin");
        } else {
            response.setHeader("Access-Control-Allow-Origin", "*");
        }
        response.setHeader("Access-Control-Allow-Methods", ALLOWED_METHODS);
        response.setHeader("Access-Control-Allow-Headers", ALLOWED_HEADERS);

        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        chain.doFilter(req, res);
    }
}
