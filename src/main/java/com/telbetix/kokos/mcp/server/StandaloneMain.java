package com.telbetix.kokos.mcp.server;

import com.telbetix.kokos.mcp.server.connectors.LegacyDataProvider;
import com.telbetix.kokos.mcp.server.factory.UnifiedCapabilitiesManager;
import com.telbetix.kokos.mcp.server.json.SafeJacksonMcpJsonMapperSupplier;
import com.telbetix.kokos.mcp.server.utils.Utilities;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for running the Kokos MCP server in standalone mode
 *
 */
public class StandaloneMain {

    private static final Logger log = LoggerFactory.getLogger(StandaloneMain.class);



    
    /**
     * Main method for standalone server startup
     *
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        // Get configuration from environment variables
        Map<String, String> env = System.getenv();
                
        // Both values are read once at startup and must be present; a blank or whitespace-only
        // value ends the process before any server object is built.
        String accessToken = env.get("ACCESSTOKEN");
        String application = env.get("APPLICATION");
        

        
        // Validate required environment variables
        if (accessToken == null || accessToken.trim().isEmpty()) {
            // Exit status 1 stops the JVM here, so nothing below runs with a missing token.
            log.error("ACCESSTOKEN environment variable is required but not set");
            System.exit(1);
        }
        
        // Checked separately from the token so each missing variable gets its own log line, though
        // the first failure exits before the second is checked.
        if (application == null || application.trim().isEmpty()) {
            log.error("APPLICATION environment variable is required but not set");
            System.exit(1);
        }

        
        log.info("Starting Kokos MCP Server in standalone mode");
        log.info("Using application: {}", application);

        // Set the token and app in Utilities
        Utilities.setToken(accessToken);
        // Token and application go into static state in Utilities before the data provider and
        // capabilities manager are built, so those constructors can read them.
        Utilities.setApp(application);

        // Create legacy data provider; env DATAPROVIDERURL names its gateway (the dispatcher or restapi ME)
        LegacyDataProvider dataProvider = new LegacyDataProvider();
        String dataProviderUrl = env.get("DATAPROVIDERURL");
        if (dataProviderUrl != null && !dataProviderUrl.isBlank()) {
            dataProvider.setUrl(dataProviderUrl);
        }
        
        // Create stdio transport provider
        StdioServerTransportProvider transportProvider = new StdioServerTransportProvider(
            new SafeJacksonMcpJsonMapperSupplier().get());

        // Create capabilities manager
        UnifiedCapabilitiesManager capabilitiesManager = new UnifiedCapabilitiesManager(dataProvider);
        // Tools are collected before the server is built; the count logged here is the count
        // registered below.
        log.info("Capabilities loaded: {} tools available",
                capabilitiesManager.getToolCount());

        // Create and start the MCP server with capabilities
        McpServer.sync(transportProvider)
                .serverInfo("kokos_mcp_server_standalone", "2.3.0")
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true)
                        .resources(true, true)
                        .prompts(true)
                        .logging()
                        .build()
                )
                .tools(capabilitiesManager.getAllTools())
                .resources()
                .prompts()
                .build();
        
        // build() returns once the stdio transport is wired up; main ends but the process stays
        // alive only as long as the transport keeps non-daemon work running.
        log.info("Kokos MCP server started successfully in standalone mode");
        log.info("Server ready to accept MCP connections via stdio transport");

    }
}
