/*
 * Builds and runs one static Jetty server for the service. startServer loads the configuration
 * model, runs an optional callback on it, and picks a thread pool and connector from its server
 * settings. It then maps the static swagger files, the two execute endpoints, metrics and the
 * health checks onto the shared root path-mapping handler, starts the server and blocks in join.
 * Because server and root are static, addEndpoint adds routes to that same handler and stopServer
 * stops that same server. The deprecated overloads only wrap their arguments in a startup context.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.LivezHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.MetricsScrapeHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ReadyzHandler;
import com.telbetix.kokos.sdk.metrics.Metrics;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry point of the API of the services
 *
 */
public class RestApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);

    // Api paths
    private static final String API_V2 = "/api/v2";
    /**
     * These paths are combined with API_V2 only for the two execute endpoints; livez, readyz,
     * metrics and swagger are mapped at the root.
     */
    private static final String EXECUTE_FUN = "/executeFun";
    private static final String EXECUTE_BATCH_FUN = "/executeBatchFun";
    private static final String LIVEZ = "/livez";
    private static final String READYZ = "/readyz";
    private static final String METRICS = "/metrics";
    private static final String SWAGGER = "/swagger/*";

    /**
     * Milliseconds, used by Jetty's stop timeout: 30_000 gives a 30 second graceful stop.
     */
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30_000L;

    /**
     * Created when the class loads, so endpoints registered through addEndpoint before startServer
     * are kept and served next to the built-in mappings.
     */
    static PathMappingsHandler root = new PathMappingsHandler();

    // The server
    private static Server server = null;

    public static <T extends MicroExecutorConfiguration> void startServer(MicroExecutorStartupContext<T> startupContext)
            throws Exception {

        // Only a running server is rejected; a server that exists but has stopped is simply
        // replaced by a new instance.
        if (server != null && server.isStarted()) {
            throw new IllegalStateException("Server is already started");
        }

        // The id and configuration class are required before any setup work; the metadata is
        // passed on unchecked.
        Objects.requireNonNull(startupContext.getMicroExecutorId(), "Micro executor id isn't defined. Please define it");
        Objects.requireNonNull(startupContext.getConfigurationClass(),
                "Micro executor configuration class isn't defined. Please define it");

        // Every server setting read below (threads, port, timeouts, forwarded headers) comes from
        // this returned model.
        T configurationModel = ConfigurationManager.init(startupContext.getMicroExecutorId(),
                startupContext.getConfigurationClass(), startupContext.getMicroExecutorMetadata());

        // Execute callback (if any) after configuration init
        if (startupContext.getCallBackFunction() != null) {
            // The callback receives the model before any server setting is read from it.
            startupContext.getCallBackFunction().accept(configurationModel);
        }

        QueuedThreadPool threadPool;
        if (configurationModel.getServer().isUseVirtualThreads()) {
            // Get access to a virtual per task thread executor
            threadPool = new QueuedThreadPool();
            // The counter starts at 0, so threads are named jetty-v-thread-0, jetty-v-thread-1 and
            // so on; the pool keeps its default sizes and hands tasks to this per-task virtual
            // executor.
            ThreadFactory factory = Thread.ofVirtual().name("jetty-v-thread-", 0).factory();
            ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
            threadPool.setVirtualThreadsExecutor(executor);
        }
        else {
            // Arguments are max threads from the configuration, a fixed minimum of 10 threads, and
            // the configured idle timeout.
            threadPool = new QueuedThreadPool(configurationModel.getServer().getMaxThreads(), 10, configurationModel.getServer().getIdleTimeout());
            threadPool.setName("jetty-thread");
        }

        server = new Server(threadPool);

        final HttpConfiguration httpConfiguration = new HttpConfiguration();
        // Keeps the Jetty version out of the Server response header.
        httpConfiguration.setSendServerVersion(false);

        // Set the X-Forwarded headers
        if (configurationModel.getServer().isHandleXForwarded()) {
            // Lets Jetty take the client address, scheme and host of a request from forwarding
            // headers set by a proxy in front of it.
            httpConfiguration.addCustomizer(new ForwardedRequestCustomizer());
        }
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        connector.setPort(configurationModel.getServer().getPort());
        // The connector reuses the same idle timeout value that was given to the thread pool.
        connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

        // Initialize metrics and bind them to the server
        Metrics.initMetrics();
        // Metrics must be initialized before the Jetty server metrics are bound to them.
        Metrics.bindJettyServerMetrics(server);

        // Create and bind a ResourceHandler for the static folder
        ResourceHandler swaggerHandler = new ResourceHandler();
        // The "static" folder must be on the classpath; when it is missing, requireNonNull throws
        // before the server is started.
        String resourceBasePath = Objects.requireNonNull(RestApi.class.getClassLoader().getResource("static")).toURI().toString();
        swaggerHandler.setBaseResource(ResourceFactory.of(swaggerHandler).newResource(resourceBasePath));
        // Directory listings are refused while byte-range requests are accepted.
        swaggerHandler.setDirAllowed(false);
        swaggerHandler.setAcceptRanges(true);
        root.addMapping(PathSpec.from(SWAGGER), swaggerHandler);

        // Bind the ExecuteFunHandler to the executeFun path and executeBatchFun path
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler(false, new ServiceCaller())));
        // Each execute path gets its own handler and ServiceCaller: false selects single dispatch
        // and true selects asynchronous batch dispatch.
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true, new ServiceCaller())));

        // Bind the MetricsScrapeHandler to the metrics path
        root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());

        // Bind the health check handlers
        root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));

        server.setHandler(root);
        // Both stop-at-shutdown and the explicit hook below call stop when the JVM exits, each
        // using this timeout.
        server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
        server.setStopAtShutdown(true);

        server.setErrorHandler(new ApiErrorHandler());
        server.addConnector(connector);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down server gracefully");
            try {
                server.stop();
            }
            catch (Exception e) {
                // The failure is logged and the hook returns, so JVM shutdown goes on.
                LOGGER.error("Failed to stop Jetty Server");
            }
        }));

        server.start();

        // The startup log lines, including the configured metadata entries, are written only when
        // start leaves the server in the started state.
        if (server.isStarted()) {
            LOGGER.info("Micro executor Java is started on port {}", configurationModel.getServer().getPort());
            LOGGER.info("Go to http://localhost:{}/swagger/index.html for api docs", configurationModel.getServer().getPort());
            // If present print metadata
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata()
                    .forEach((key, value) -> LOGGER.info("{}: {}", key, value));
        }

        // Blocks the calling thread until the server stops, so startServer does not return while
        // requests are being served.
        server.join();
    }

    /**
     * Start the server
     * 
     * @deprecated Use {@link #startServer(MicroExecutorStartupContext)} instead.
     */
    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId,
            Class<T> configurationClass) throws Exception {
        startServer(new MicroExecutorStartupContext<>(microExecutorId, configurationClass));
    }

    /**
     * Start the server
     * 
     * @deprecated Use {@link #startServer(MicroExecutorStartupContext)} instead.
     */
    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass,
            Consumer<T> callBackFunction) throws Exception {
        MicroExecutorStartupContext<T> startupContext = new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
        startupContext.setCallBackFunction(callBackFunction);
        startServer(startupContext);
    }

    public static void addEndpoint(String path, Handler handler) {
        addEndpoint(PathSpec.from(path), handler);
    }

    /**
     * Add a new endpoint to the server
     */
    public static void addEndpoint(PathSpec path, Handler handler) {
        if (root == null) {
            throw new IllegalStateException("Server has not been initialized yet.");
        }
        // A route added after start goes straight into the live root handler.
        root.addMapping(path, handler);
        LOGGER.info("New endpoint added: {}", path);
    }

    /**
     * Stop the server
     */
    public static void stopServer(long timeout) throws Exception {
        if (server != null && server.isStarted()) {
            LOGGER.info("Stopping server");
            // The new timeout stays set on the server, so a later stop from the shutdown hook also
            // uses it.
            server.setStopTimeout(timeout);
            server.stop();
        }
        else {
            // Calling this without a running server only logs and does nothing else.
            LOGGER.info("Server is not started");
        }
    }

    /**
     * Stop the server
     */
    public static void stopServer() throws Exception {
        stopServer(DEFAULT_SHUTDOWN_TIMEOUT);
    }
}
