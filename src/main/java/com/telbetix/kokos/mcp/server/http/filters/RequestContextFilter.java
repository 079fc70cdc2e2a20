package com.telbetix.kokos.mcp.server.http.filters;

import com.telbetix.kokos.mcp.server.http.context.HttpRequestContext;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * Fills {@link HttpRequestContext} from the request's auth and data headers for the time the
 * request runs, and clears it afterwards so a pooled thread keeps nothing of it.
 */
public class RequestContextFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The context is filled before the chain runs, so every later filter and handler on this
        // thread can read it.
        HttpRequestContext.initializeFrom((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, so a failed request cannot leak its headers into
            // the next one.
            HttpRequestContext.clear();
        }
    }
}
