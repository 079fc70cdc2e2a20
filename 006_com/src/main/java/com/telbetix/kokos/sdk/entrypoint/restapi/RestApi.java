/*
 * Boots an embedded Jetty HTTP server for a micro executor and blocks the calling thread until
 * that server stops. startServer loads the typed configuration through ConfigurationManager, hands
 * it to the optional callback, then builds the thread pool and connector from its server settings.
 * It then registers metrics and mounts the swagger static files, health, execute and metrics
 * handlers on the static root mapping handler before starting. The static server field is shared
 * by startServer, both stopServer overloads and the shutdown hook. addEndpoint adds mappings to
 * the same root handler that startServer fills.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandlerV2;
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

public class RestApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);
    private static final String API_V1 = "/api/v1";
    private static final String API_V2 = "/api/v2";
    private static final String EXECUTE_FUN = "/executeFun";
    private static final String EXECUTE_BATCH_FUN = "/executeBatchFun";
    private static final String LIVEZ = "/livez";
    private static final String READYZ = "/readyz";
    private static final String METRICS = "/metrics";
    private static final String SWAGGER = "/swagger/*";
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30_000L;
    /**
     * Created once when the class loads and never replaced, so mappings from startServer and
     * addEndpoint all accumulate on this single instance.
     */
    static PathMappingsHandler root = new PathMappingsHandler();
    /**
     * Null until the first startServer call, then replaced by every call that gets past the
     * started check.
     */
    private static Server server = null;

    /**
     * Exceptions from configuration loading, a missing static directory or binding the port reach
     * the caller; on success the call only returns after the server stops.
     */
    public static <T extends MicroExecutorConfiguration> void startServer(MicroExecutorStartupContext<T> startupContext) throws Exception {
        // Only a running server is rejected; a stopped one is simply replaced by a new instance.
        if (server != null && server.isStarted()) {
            throw new IllegalStateException("Server is already started");
        }
        Objects.requireNonNull(startupContext.getMicroExecutorId(), "Micro executor id isn't defined. Please define it");
        Objects.requireNonNull(startupContext.getConfigurationClass(), "Micro executor configuration class isn't defined. Please define it");
        T configurationModel = ConfigurationManager.init(startupContext.getMicroExecutorId(),
                                                         startupContext.getConfigurationClass(),
                                                         startupContext.getMicroExecutorMetadata());
        // The callback runs before any server setting is read from the model below, so it sees the
        // configuration before the port and thread settings are applied.
        if (startupContext.getCallBackFunction() != null) {
            startupContext.getCallBackFunction().accept(configurationModel);
        }
        QueuedThreadPool threadPool;
        // In virtual-thread mode the QueuedThreadPool keeps its defaults for Jetty's internal
        // work, while request tasks get one new virtual thread each, named jetty-v-thread-0,
        // jetty-v-thread-1 and so on.
        if (configurationModel.getServer().isUseVirtualThreads()) {
            threadPool = new QueuedThreadPool();
            ThreadFactory factory = Thread.ofVirtual()
                                          .name("jetty-v-thread-", 0)
                                          .factory();
            ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
            threadPool.setVirtualThreadsExecutor(executor);
        } else {
            // Platform threads: the pool holds at least 10 threads and at most the configured
            // maximum, for example 10 to 200 when maxThreads is 200, trimming idle ones after the
            // configured idle timeout.
            threadPool = new QueuedThreadPool(configurationModel.getServer().getMaxThreads(), 10, configurationModel.getServer().getIdleTimeout());
            threadPool.setName("jetty-thread");
        }
        server = new Server(threadPool);
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // Keeps the Jetty version out of the Server response header.
        httpConfiguration.setSendServerVersion(false);
        // The customizer takes the scheme, host and client address from Forwarded and
        // X-Forwarded-* headers, so it is only switched on by configuration.
        if (configurationModel.getServer().isHandleXForwarded()) {
            httpConfiguration.addCustomizer(new ForwardedRequestCustomizer());
        }
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        connector.setPort(configurationModel.getServer().getPort());
        connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

        // Metrics are initialized before the Jetty server's metrics are bound to them.
        Metrics.initMetrics();
        Metrics.bindJettyServerMetrics(server);

        ResourceHandler swaggerHandler = new ResourceHandler();
        // A "static" directory must be on the classpath; if it is absent, requireNonNull throws
        // and startup stops before the server is created.
        String resourceBasePath = Objects.requireNonNull(RestApi.class.getClassLoader().getResource("static")).toURI().toString();
        swaggerHandler.setBaseResource(ResourceFactory.of(swaggerHandler).newResource(resourceBasePath));
        // Directory listings are refused, and byte-range requests are honoured.
        swaggerHandler.setDirAllowed(false);
        swaggerHandler.setAcceptRanges(true);

        root.addMapping(PathSpec.from(SWAGGER), swaggerHandler);
        // Liveness and readiness are mounted under /api/v1, under /api/v2 and at the root. The v1
        // and v2 execute paths differ only in the handler class, and the batch path passes true.
        // Every route except metrics and swagger is wrapped in CustomHeaderHandler.
        root.addMapping(PathSpec.from(API_V1 + LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(API_V1 + READYZ), new CustomHeaderHandler(new ReadyzHandler()));
        root.addMapping(PathSpec.from(API_V1 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler()));
        root.addMapping(PathSpec.from(API_V1 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true)));
        root.addMapping(PathSpec.from(API_V2 + LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(API_V2 + READYZ), new CustomHeaderHandler(new ReadyzHandler()));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandlerV2()));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandlerV2(true)));
        root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());
        root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));

        server.setHandler(root);
        // Gives in-flight requests up to 30 seconds to finish during a graceful stop.
        server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
        // Jetty's own stop-at-shutdown hook and the logging hook below can both call stop when the
        // JVM exits.
        server.setStopAtShutdown(true);
        server.setErrorHandler(new ApiErrorHandler());
        server.addConnector(connector);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down server gracefully");
            try {
                server.stop();
            } catch (Exception e) {
                LOGGER.error("Failed to stop Jetty Server");
            }
        }));
        server.start();
        if (server.isStarted()) {
            LOGGER.info("Micro executor Java is started on port {}", configurationModel.getServer().getPort());
            LOGGER.info("Go to http://localhost:{}{} for api docs", configurationModel.getServer().getPort(), SWAGGER.replace("/*", "/index.html"));
            // Metadata is read from the base configuration singleton, not from the startup
            // context.
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().forEach((key, value) -> LOGGER.info("{}: {}", key, value));
        }
        // Blocks here until the server is stopped by stopServer or by a shutdown hook.
        server.join();
    }

    /**
     * Builds a startup context from the id and class only, with no callback.
     */
    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass) throws Exception {
        startServer(new MicroExecutorStartupContext<>(microExecutorId, configurationClass));
    }

    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass, Consumer<T> callBackFunction) throws Exception {
        MicroExecutorStartupContext<T> startupContext = new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
        startupContext.setCallBackFunction(callBackFunction);
        startServer(startupContext);
    }

    public static void addEndpoint(String path, Handler handler) {
        addEndpoint(PathSpec.from(path), handler);
    }

    public static void addEndpoint(PathSpec path, Handler handler) {
        if (root == null) {
            throw new IllegalStateException("Server has not been initialized yet.");
        }
        root.addMapping(path, handler);
        LOGGER.info("New endpoint added: {}", path);
    }

    public static void stopServer(long timeout) throws Exception {
        if (server != null && server.isStarted()) {
            LOGGER.info("Stopping server");
            // The new timeout stays on the server, so it also bounds any later stop, including the
            // one run by the shutdown hook.
            server.setStopTimeout(timeout);
            server.stop();
        } else {
            LOGGER.info("Server is not started");
        }
    }

    public static void stopServer() throws Exception {
        // Uses the same 30-second grace period that startServer sets.
        stopServer(DEFAULT_SHUTDOWN_TIMEOUT);
    }
}
