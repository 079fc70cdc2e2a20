/*
 * Starts the MCP server micro-executor: initializes metrics, builds a startup context and loads
 * the configuration through it, logs that configuration as pretty-printed JSON, and loads apps. It
 * then creates a stateless sync MCP server whose servlet callback registers the endpoint path plus
 * a wildcard with the REST API. A shutdown hook closes that server, and starting the web server is
 * the final step.
 */
package com.telbetix.kokos.mcp.server.me;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.config.McpServerConfiguration;
import com.telbetix.kokos.mcp.server.factory.McpSyncServerFactory;
import com.telbetix.kokos.mcp.server.utils.Utilities;
import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;
import com.telbetix.kokos.sdk.metrics.Metrics;

import io.modelcontextprotocol.server.McpStatelessSyncServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the MCP server MicroExecutor.
 */
public class Main {

	private static final String DEFAULT_ME_ID = "me-java-mcp-server";
	private static final String ENDPOINT_PATH = "/api/v2/mcp";
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) throws Exception {

		Metrics.initMetrics();

		MicroExecutorStartupContext<McpServerConfiguration> startupContext = new MicroExecutorStartupContext<>(
				DEFAULT_ME_ID, McpServerConfiguration.class);

		// The id, configuration class and metadata are all read back from the startup context,
		// which was seeded with DEFAULT_ME_ID.
		McpServerConfiguration config = ConfigurationManager.init(startupContext.getMicroExecutorId(),
				startupContext.getConfigurationClass(), startupContext.getMicroExecutorMetadata());

		LOGGER.info("Configuration loaded: \n{}",
				new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(config));

		// Load TELBETIX apps 
		Utilities.initApps(CallerUtils.loadApps());

		// Create the MCP server
		McpStatelessSyncServer server = McpSyncServerFactory.create(config, ENDPOINT_PATH,
				servletContext -> RestApi.addEndpoint(ENDPOINT_PATH + "/*", servletContext));

		// Register a shutdown hook to gracefully close the server:
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			LOGGER.info("Shutting down mcp server");
			try {
				// A failure in close is caught below, so the hook thread ends without throwing.
				server.close();
			} catch (Exception ex) {
				LOGGER.error("Error on stopping mcp server");
			}

		}));

		// Starts the Web Server
		RestApi.startServer(startupContext);
	}
}
