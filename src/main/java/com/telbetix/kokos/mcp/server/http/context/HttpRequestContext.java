/*
 * Keeps a per-thread copy of the authentication and routing values of the current request, so
 * downstream code can read them without the request object. Each initializeFrom variant clears the
 * thread's map first. It then copies in the AuthToken cookie, the Authorization header and a fixed
 * set of X- headers, or the same keys from an MCP transport context. Getters read from that map
 * and supply the "*" default for capability and tool filters. clear drops the map from the thread.
 */
package com.telbetix.kokos.mcp.server.http.context;

import io.modelcontextprotocol.common.McpTransportContext;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;

public final class HttpRequestContext {
    /**
     * Each thread gets its own map on first access; a pooled thread keeps its values across
     * requests until initializeFrom or clear runs.
     */
    private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(HashMap::new);
    private static final String AUTH_TOKEN_KEY = "AuthToken";
    private static final String X_DATA_AUTH = "X-Data-Auth";
    private static final String X_DATA_AUTH_PROPERTIES = "X-Data-Auth-Properties";
    private static final String X_DATA_CONFIG = "X-Data-Config";
    private static final String X_DATA_LIBS = "X-Data-Libs";
    private static final String X_DATA_BATCH = "X-Data-Batch";
    private static final String X_TELBETIX_MCP_CAPABILITIES = "X-Telbetix-Mcp-Capabilities";
    private static final String X_TELBETIX_MCP_TOOLS = "X-Telbetix-Mcp-Tools";
    public static final String X_DATA_VERSION = "X-Data-Version";

    private HttpRequestContext() {
    }

    public static void initializeFrom(HttpServletRequest request) {
        Map<String, String> map = CONTEXT.get();
        // Clearing first means a null request leaves an empty context rather than values from an
        // earlier request on this thread.
        map.clear();

        if (request == null) {
            return;
        }

        // Read cookies
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {

            for (Cookie c : cookies) {
                
                if (c != null && c.getName() != null) {

                    // Only the AuthToken cookie is kept; if it appears more than once, the last
                    // one read wins.
                    if (c.getName().equals(AUTH_TOKEN_KEY)) {
                        map.put(c.getName(), c.getValue());
                    }
                }
            }
        }

        // Read standard Authorization header
        String authHeader = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        if (authHeader != null && !authHeader.isBlank()) {
            map.put(HttpHeader.AUTHORIZATION.asString(), authHeader);
        }

        // Blank header values are skipped, so a header sent empty reads back as null, the same as
        // one not sent.
        for (String v3Header : new String[]{X_DATA_AUTH, X_DATA_AUTH_PROPERTIES, X_DATA_CONFIG, X_DATA_LIBS, X_DATA_BATCH,
                X_TELBETIX_MCP_CAPABILITIES, X_TELBETIX_MCP_TOOLS, X_DATA_VERSION}) {
            String value = request.getHeader(v3Header);
            if (value != null && !value.isBlank()) {
                map.put(v3Header, value);
            }
        }
    }
    
    /**
     * Returns any stored value by its exact key, including the cookie and Authorization entries,
     * or null.
     */
    public static String getV3Header(String name) {
        return CONTEXT.get().get(name);
    }

    /**
     * A missing or blank header means no filter, returned as the single wildcard "*".
     */
    public static List<String> getMcpCapabilities() {
        String value = CONTEXT.get().get(X_TELBETIX_MCP_CAPABILITIES);
        if (value == null || value.isBlank()) {
            return List.of("*");
        }
        return parseCapabilities(value);
    }

    public static List<String> getMcpTools() {
        String value = CONTEXT.get().get(X_TELBETIX_MCP_TOOLS);
        if (value == null || value.isBlank()) {
            return List.of("*");
        }
        return parseCapabilities(value);
    }
    
    /**
     * Splits on commas, trims each part and drops empty ones, so " a, ,b " gives [a, b]; the
     * returned list is unmodifiable.
     */
    public static List<String> parseCapabilities(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }
    
    /**
     * Only X-Data-Auth decides this; the other X-Data headers alone do not count.
     */
    public static boolean hasV3Headers() {
        String value = CONTEXT.get().get(X_DATA_AUTH);
        return value != null && !value.isBlank();
    }

    /**
     * The cookie takes priority over the header. A "Bearer " prefix is cut by its seven
     * characters, so "Bearer abc" gives "abc"; any other scheme text, including lowercase "bearer
     * ", is returned whole.
     */
    public static String getAuthToken() {
        Map<String, String> map = CONTEXT.get();

        // Priority 1: Check cookie
        String token = map.get(AUTH_TOKEN_KEY);
        if (token != null && !token.isBlank()) {
            return token;
        }

        // Priority 2: Check Authorization header
        String headerToken = map.get(HttpHeader.AUTHORIZATION.asString());
        if (headerToken != null && !headerToken.isBlank()) {
            if (headerToken.startsWith("Bearer ")) {
                return headerToken.substring(7);
            }
            return headerToken;
        }

        return null;
    }
    
    public static void initializeFrom(McpTransportContext transportContext) {
        Map<String, String> map = CONTEXT.get();
        map.clear();
        if (transportContext == null) return;

        copyStringEntry(map, transportContext, AUTH_TOKEN_KEY);
        copyStringEntry(map, transportContext, HttpHeader.AUTHORIZATION.asString());
        copyStringEntry(map, transportContext, X_DATA_AUTH);
        copyStringEntry(map, transportContext, X_DATA_AUTH_PROPERTIES);
        copyStringEntry(map, transportContext, X_DATA_CONFIG);
        copyStringEntry(map, transportContext, X_DATA_LIBS);
        copyStringEntry(map, transportContext, X_DATA_BATCH);
        copyStringEntry(map, transportContext, X_TELBETIX_MCP_CAPABILITIES);
        copyStringEntry(map, transportContext, X_TELBETIX_MCP_TOOLS);
        copyStringEntry(map, transportContext, X_DATA_VERSION);
    }

    private static void copyStringEntry(Map<String, String> map, McpTransportContext ctx, String key) {
        Object value = ctx.get(key);
        // Non-string or blank entries are ignored, which keeps the same rule as header reading.
        if (value instanceof String s && !s.isBlank()) {
            map.put(key, s);
        }
    }
    
    public static void clear() {
        CONTEXT.remove();
    }

    public static String getApiVersion() {
        return CONTEXT.get().get(X_DATA_VERSION);
    }
}
