package com.telbetix.kokos.mcp.server.config;

import java.util.Map;

/**
 * Global constants for the MCP Server
 */
public final class TelbetixConstants {
    
    /**
     * Private constructor so the class only holds constants.
     */
    private TelbetixConstants() {
        // Utility class - prevent instantiation
    }



    /**
     * Error gravity level for tool call failures
     */
    public static final String ERROR_GRAVITY = "ERROR";
    
    /**
     * Generic error message for unspecified errors
     */
    public static final String DEFAULT_ERROR_MESSAGE = "An error occurred during operation";

    /**
     * Decode map for viaggio_sede (sede code -> description)
     */
    public static final Map<String, String> VIAGGI_SEDE_DECODE = Map.of("9,0", "in sede");


}
