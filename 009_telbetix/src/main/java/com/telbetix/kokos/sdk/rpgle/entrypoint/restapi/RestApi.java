/*
 * Boots the micro executor as a blocking Jetty HTTP server. startServer checks the startup
 * context, loads the configuration model through ConfigurationManager and hands it to an optional
 * callback. It then builds the thread pool, connector, metrics binding and a path-mapped handler
 * tree from that model, registers a shutdown hook, and starts the server. The calling thread stays
 * blocked in join until the server stops. The two deprecated overloads only pack their arguments
 * into a MicroExecutorStartupContext and delegate to the main method.
 */
package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandlerV3;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.LivezHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.MetricsScrapeHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ReadyzHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.SwaggerHandler;
import com.telbetix.kokos.sdk.metrics.Metrics;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCallerV3;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the entry point to start a Rest API server using Jetty
 */
public class RestApi {
	private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);

	private static final String API_V2 = "/api/v2";
	private static final String API_V3_FUN = "/api/([a-zA-Z0-9_\\-]+)/v3/(.*)";
	private static final String EXECUTE_FUN = "/executeFun";
	private static final String EXECUTE_BATCH_FUN = "/executeBatchFun";
	private static final String METRICS = "/metrics";
	private static final String LIVEZ = "/livez";
	private static final String READYZ = "/readyz";
	/**
	 * Servlet-style prefix spec, so PathSpec.from maps every path under /swagger/ to the same
	 * handler.
	 */
	private static final String SWAGGER = "/swagger/*";
	/**
	 * 30 seconds expressed in milliseconds, as expected by setStopTimeout.
	 */
	private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30 * 1000;

	/**
	 * This method starts a Rest API server using Jetty
	 * @param microExecutorStartupContext parameters used to create the microexecutor
	 *
	 * @throws Exception if there was an exception while starting the server
	 */
	@SuppressWarnings("resource")
	public static <T extends MicroExecutorRpgleConfiguration> void startServer(
			MicroExecutorStartupContext<T> microExecutorStartupContext) throws Exception {
		// Both checks fail fast with a NullPointerException carrying the message, before any
		// configuration is loaded.
		Objects.requireNonNull(microExecutorStartupContext.getMicroExecutorId(),
				"Micro executor id isn't defined. Please define it");
		Objects.requireNonNull(microExecutorStartupContext.getConfigurationClass(),
				"Micro executor configuration class isn't defined. Please define it");

		// Configuration must be loaded first because the thread pool, port and timeouts below are
		// all read from this model.
		T configurationModel = ConfigurationManager.init(microExecutorStartupContext.getMicroExecutorId(),
				microExecutorStartupContext.getConfigurationClass(), microExecutorStartupContext.getMicroExecutorMetadata());
		// The callback is optional and runs before any server setting is read from the model.
		if (microExecutorStartupContext.getCallBackFunction() != null) {
			microExecutorStartupContext.getCallBackFunction().accept(configurationModel);
		}

		QueuedThreadPool threadPool;
		// Virtual mode keeps a default QueuedThreadPool but gives it an executor that starts one
		// virtual thread per task, named jetty-v-thread-0, jetty-v-thread-1 and so on.
		if (configurationModel.getServer().isUseVirtualThreads()) {
			threadPool = new QueuedThreadPool();
			ThreadFactory factory = Thread.ofVirtual().name("jetty-v-thread-", 0).factory();
			ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
			threadPool.setVirtualThreadsExecutor(executor);
		} else {
			// Bounded mode takes its maximum from configuration, keeps at least 10 threads, and
			// reuses the configured idle timeout that the connector also gets.
			threadPool = new QueuedThreadPool(configurationModel.getServer().getMaxThreads(), 10,
					configurationModel.getServer().getIdleTimeout());
			threadPool.setName("jetty-thread");
		}

		Server server = new Server(threadPool);

		HttpConfiguration httpConfiguration = new HttpConfiguration();
		// Keeps the Jetty version out of the Server response header.
		httpConfiguration.setSendServerVersion(false);

		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
		connector.setPort(configurationModel.getServer().getPort());
		connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

		// Metrics are initialised before the Jetty server is bound to them.
		Metrics.initMetrics();
		Metrics.bindJettyServerMetrics(server);

		final PathMappingsHandler root = new PathMappingsHandler();
		root.addMapping(PathSpec.from(SWAGGER), new SwaggerHandler());
		// All API and health routes are wrapped in CustomHeaderHandler; the metrics route is the
		// one mapping left unwrapped.
		root.addMapping(new RegexPathSpec(API_V3_FUN+"$"), new CustomHeaderHandler(new ExecuteFunHandlerV3(new ServiceCallerV3())));
		// The same handler class serves single and batch calls; the boolean selects batch mode for
		// the executeBatchFun route.
		root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler(false, new ServiceCaller())));
		root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true, new ServiceCaller())));

		root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());

		root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
		root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));

		server.setHandler(root);
		server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
		// Jetty's own stop on JVM shutdown is enabled in addition to the explicit hook below, and
		// both end in server.stop().
		server.setStopAtShutdown(true);
		server.setErrorHandler(new ApiErrorHandler());
		server.addConnector(connector);
		// A failure while stopping is logged without the exception, so the hook never throws.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			LOGGER.info("Shutting down server gracefully");
			try {
				server.stop();
			} catch (Exception e) {
				LOGGER.error("Failed to stop Jetty Server");
			}
		}));

		// Binds the port and starts the handlers; a failure here propagates as the method's
		// exception.
		server.start();

		if (server.isStarted()) {
			LOGGER.info("Micro executor Java Rpgle is started on port {}", configurationModel.getServer().getPort());
			LOGGER.info("Go to http://localhost:{}/swagger/index.html for api docs", configurationModel.getServer().getPort());
			// Metadata is read from the MicroExecutorBaseConfiguration singleton and each entry is
			// logged as key: value.
			MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().forEach((key, value) -> LOGGER.info("{}: {}", key, value));
		}

		// Blocks the caller until the server's thread pool has stopped, for example after the
		// shutdown hook runs.
		server.join();
	}

	/**
	 * This method starts a Rest API server using Jetty
	 * @param microExecutorId the microexecutor id
	 * @param configurationClass the configuration class to use
	 * @throws Exception if there was an exception while starting the server
	 * @deprecated use {@link RestApi#startServer(MicroExecutorStartupContext)}
	 */
	@Deprecated
	public static <T extends MicroExecutorRpgleConfiguration> void startServer(String microExecutorId, Class<T> configurationClass)
			throws Exception {
		// The context built here carries only the id and class, so no callback runs.
		startServer(new MicroExecutorStartupContext<T>(microExecutorId, configurationClass));
	}

	/**
	 * This method starts a Rest API server using Jetty
	 * @param microExecutorId the microexecutor id
	 * @param configurationClass the configuration class to use
	 * @param callBackFunction the loaded configuration model will be passed to this function
	 * @throws Exception if there was an exception while starting the server
	 * @deprecated use {@link RestApi#startServer(MicroExecutorStartupContext)}
	 */
	@Deprecated
	public static <T extends MicroExecutorRpgleConfiguration> void startServer(String microExecutorId,
                                                                               Class<T> configurationClass, Consumer<T> callBackFunction) throws Exception {
		// The callback is attached to the context, so it receives the loaded model exactly as in
		// the main method.
		MicroExecutorStartupContext<T> context = new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
		context.setCallBackFunction(callBackFunction);
		startServer(context);
	}
}
