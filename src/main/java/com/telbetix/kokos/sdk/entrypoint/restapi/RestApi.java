/*
 * Builds and runs an embedded Jetty HTTP server for a micro-executor. startServer first loads the
 * configuration through ConfigurationManager, then creates the thread pool and the connector from
 * its server section, binds metrics, and registers the built-in and caller-supplied handlers on
 * the shared static PathMappingsHandler. It then starts the server and blocks on join. The static
 * server and root fields are shared by startServer, addEndpoint and stopServer. Because
 * startServer does not return while the server runs, stopServer is normally called from another
 * thread or reached through the shutdown hook.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.caller.ServiceCallerV3;
import com.telbetix.kokos.sdk.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandlerV3;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.LivezHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.MetricsScrapeHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ReadyzHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.SwaggerHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.WorkzHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.jetty.JettyHandlerAdapter;
import com.telbetix.kokos.sdk.metrics.Metrics;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);

    private static final String API_V2 = "/api/v2";
    /**
     * Regex with two capture groups: a segment of letters, digits, underscores or hyphens, then
     * everything after "/v3/". Example: "/api/billing/v3/invoices/42" gives "billing" and
     * "invoices/42"; "/api/bil.ling/v3/x" does not match.
     */
    private static final String API_V3_FUN = "/api/([a-zA-Z0-9_\\-]+)/v3/(.*)";

    // System endpoints
    private static final String EXECUTE_FUN = "/executeFun";
    private static final String EXECUTE_BATCH_FUN = "/executeBatchFun";
    private static final String LIVEZ = "/livez";
    private static final String READYZ = "/readyz";
    private static final String WORKZ = "/workz";
    private static final String METRICS = "/metrics";
    private static final String SWAGGER = "/swagger/*";
    /**
     * In milliseconds (30 seconds), used by the shutdown set at startup and by the no-argument
     * stopServer.
     */
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30_000;

    // PathMappingsHandler for dispatching requests to registered handlers
    static PathMappingsHandler root = new PathMappingsHandler();

    /**
     * Null until the first startServer call, after which it holds the most recent server.
     */
    private static Server server = null; // Jetty Server instance

    /**
     * Starts the micro-executor REST server using the provided bootstrap context.
     * The context carries the micro-executor id, configuration class, file path and metadata.
     *
     * @param startupContext bootstrap context
     * @param <T>            micro-executor configuration subclass
     * @throws Exception if an error occurs during startup
     */
    public static <T extends MicroExecutorConfiguration> void startServer(MicroExecutorStartupContext<T> startupContext) throws Exception {

        // This blocks only a server that is running, so a server that was created but has stopped
        // does not prevent a new start.
        if (server != null && server.isStarted()) throw new IllegalStateException("Server is already started");

        // Both checks fail with a NullPointerException before any configuration file is touched.
        Objects.requireNonNull(startupContext.getMicroExecutorId(), "Micro executor id isn't defined. Please define it");
        Objects.requireNonNull(startupContext.getConfigurationClass(), "Micro executor configuration class isn't defined. Please define it");

        // A null settings path lets ConfigurationManager fall back to the system property or the
        // default file.
        T configurationModel = ConfigurationManager.init(startupContext.getMicroExecutorId(), startupContext.getConfigurationClass(), startupContext.getMicroExecutorMetadata(), startupContext.getSettingsFilePath());

        // The callback runs before any server value is read below, so changes it makes to the
        // server section of the model take effect.
        if (startupContext.getCallBackFunction() != null) {
            startupContext.getCallBackFunction().accept(configurationModel);
        }

        QueuedThreadPool threadPool;
        if (configurationModel.getServer().isUseVirtualThreads()) {
            // In virtual-thread mode the pool keeps Jetty's default sizing, and jobs go to an
            // executor that starts one new virtual thread per task, named jetty-v-thread-0,
            // jetty-v-thread-1 and so on.
            threadPool = new QueuedThreadPool();
            ThreadFactory factory = Thread.ofVirtual()
                    .name("jetty-v-thread-", 0)
                    .factory();
            ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
            threadPool.setVirtualThreadsExecutor(executor);
        } else {
            // Platform-thread pool: the maximum comes from configuration, the minimum is fixed at
            // 10, and idle threads are released after the configured idle timeout.
            threadPool = new QueuedThreadPool(configurationModel.getServer().getMaxThreads(), 10, configurationModel.getServer().getIdleTimeout());
            threadPool.setName("jetty-thread");
        }
        server = new Server(threadPool);

        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // Leaves the Jetty version out of the Server response header.
        httpConfiguration.setSendServerVersion(false);
        if(configurationModel.getServer().isHandleXForwarded()){
            // Makes the request's scheme, host and client address come from the Forwarded and
            // X-Forwarded-* headers instead of the direct connection.
            httpConfiguration.addCustomizer(new ForwardedRequestCustomizer()); // for proxy
        }

        // Create ServerConnector with HTTP/1.1
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        connector.setPort(configurationModel.getServer().getPort());
        connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

        // Metrics
        Metrics.initMetrics();
        // Metrics are bound before start so that the server's metrics are registered from the
        // first request on.
        Metrics.bindJettyServerMetrics(server);

        // === Map static handlers ===
        root.addMapping(PathSpec.from(SWAGGER), new SwaggerHandler());
        // "$" anchors the regex at the end of the path. Each execute handler gets its own caller
        // instance, and the flag passed to ExecuteFunHandler separates batch (true) from single
        // (false) execution.
        root.addMapping(new RegexPathSpec(API_V3_FUN + "$"), new CustomHeaderHandler(new ExecuteFunHandlerV3(new ServiceCallerV3())));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler(false, new ServiceCaller())));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true, new ServiceCaller())));
        // The Swagger and metrics handlers are the only built-ins not wrapped in
        // CustomHeaderHandler.
        root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());
        root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));
        root.addMapping(PathSpec.from(WORKZ), new CustomHeaderHandler(new WorkzHandler()));

        // === Wrap and register custom handlers overrides ===
        for (Map.Entry<String, HttpHandler> entry : startupContext.getHandlersOverride().entrySet()) {
            // Adapts a caller's HttpHandler into a Jetty handler so it can be mapped like the
            // built-ins.
            Handler.Abstract jettyAdapter =  new JettyHandlerAdapter(entry.getValue());
            root.addMapping(PathSpec.from(entry.getKey()), new CustomHeaderHandler(jettyAdapter));
            LOGGER.debug("Custom Kokos handler adapted and added for path: {}", entry.getKey());
        }
        server.setHandler(root);

        server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
        server.setStopAtShutdown(true);
        // ApiErrorHandler produces the error responses that Jetty itself generates.
        server.setErrorHandler(new ApiErrorHandler());

        server.addConnector(connector);

        // The hook reads the static server field when the JVM shuts down, and a failure to stop is
        // logged rather than thrown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down server gracefully");
            try {
                server.stop();
            } catch (Exception e) {
                LOGGER.error("Failed to stop Jetty Server");

            }
        }));

        // Opens the connector on the configured port; a startup failure propagates as an exception
        // out of startServer.
        server.start();

        if (server.isStarted()) {
            LOGGER.info("Micro executor Java is started on port {}", configurationModel.getServer().getPort());
            LOGGER.info("Go to http://localhost:{}/swagger/index.html for api docs", configurationModel.getServer().getPort());
            // Logs the metadata that ConfigurationManager merged into the singleton.
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().forEach((key, value) -> LOGGER.info("{}: {}", key, value));
        }

        // Blocks the calling thread until the server stops.
        server.join();
    }

    /**
     * @deprecated use {@link #startServer(MicroExecutorStartupContext)} instead.
     */
    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass) throws Exception {
        // Starts without metadata, callback or explicit settings file, so the file is chosen by
        // the system property or the default path.
        startServer(new MicroExecutorStartupContext<>(microExecutorId, configurationClass));
    }

    /**
     * @deprecated use {@link #startServer(MicroExecutorStartupContext)} instead.
     */
    @Deprecated
    public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass, Consumer<T> callBackFunction) throws Exception{
        MicroExecutorStartupContext<T> startupContext = new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
        startupContext.setCallBackFunction(callBackFunction);
        startServer(startupContext);
    }

    /**
     * Adds a new endpoint handler to the server.
     *
     * @param path    the path for the handler
     * @param handler the handler instance to be added
     */
    public static void addEndpoint(String path, Handler handler) {
        // The string is parsed into a PathSpec by Jetty's PathSpec.from.
        addEndpoint(PathSpec.from(path), handler);
    }

    /**
     * Adds a new endpoint handler to the server.
     *
     * @param path    the path spec for the handler
     * @param handler the handler instance to be added
     */
    public static void addEndpoint(PathSpec path, Handler handler) {
        if (root == null) {
            throw new IllegalStateException("Server has not been initialized yet.");
        }
        // Mappings go into the shared root, so they can be added before startServer runs or while
        // the server is running.
        root.addMapping(path, handler);
        LOGGER.info("New endpoint added: {}", path);
    }

    public static void stopServer(long timeout) throws Exception {

        if (server != null && server.isStarted()) {
            LOGGER.info("Stopping server");
            // The given timeout in milliseconds replaces the stop timeout set at startup.
            server.setStopTimeout(timeout);
            server.stop();
        } else {
            // Nothing is stopped when the server was never created or is no longer started.
            LOGGER.info("Server is not started");
        }
    }

    public static void stopServer() throws Exception {
        stopServer(DEFAULT_SHUTDOWN_TIMEOUT);
    }
}
