/*
 * Starts the HTTP server and blocks until it stops. startServer initializes the configuration
 * model from the startup context and hands it to an optional callback. It then builds a Jetty
 * server with either a virtual-thread or a bounded platform-thread pool. Built-in routes and any
 * handler overrides from the context are mapped by path, metrics and a shutdown hook are
 * registered, and the server starts. The server is then joined, so the call returns only after
 * shutdown. The deprecated overloads wrap their arguments in a startup context and delegate.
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
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.WorkzHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.jetty.JettyHandlerAdapter;
import com.telbetix.kokos.sdk.metrics.Metrics;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCallerV3;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest Api implemented with Jetty Http Server
 */
public class RestApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestApi.class);

    private static final String API_V2 = "/api/v2";
    private static final String API_V3 = "/api/v3";
    /**
     * Regex path with two groups: the first allows letters, digits, underscore and hyphen; the
     * second takes the rest of the path.
     */
    private static final String API_V3_FUN = "/api/([a-zA-Z0-9_\\-]+)/v3/(.*)";
    private static final String EXECUTE_FUN = "/executeFun";
    private static final String EXECUTE_BATCH_FUN = "/executeBatchFun";
    private static final String METRICS = "/metrics";
    private static final String LIVEZ = "/livez";
    private static final String READYZ = "/readyz";
    private static final String WORKZ = "/workz";
    private static final String SWAGGER = "/swagger/*";
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 30000; //30sec timeout

    public static <T extends MicroExecutorRpgleConfiguration> void startServer(MicroExecutorStartupContext<T> startupContext) throws Exception {
        // Both checks throw NullPointerException with these messages before any configuration is
        // loaded.
        Objects.requireNonNull(startupContext.getMicroExecutorId(), "Micro executor id isn't defined. Please define it");
        Objects.requireNonNull(startupContext.getConfigurationClass(), "Micro executor configuration class isn't defined. Please define it");
        // init configuration
        final T configurationModel = ConfigurationManager.init(
                startupContext.getMicroExecutorId(),
                startupContext.getConfigurationClass(),
                startupContext.getMicroExecutorMetadata()
        );
        // The callback gets the model after init and before any server setting is read below, so
        // changes it makes to the model take effect.
        if (startupContext.getCallBackFunction() != null) {
            startupContext.getCallBackFunction().accept(configurationModel);
        }

        //Create new thread pool
        QueuedThreadPool threadPool;

        // In this branch maxThreads and the idle timeout are not applied to the pool. Requests run
        // on virtual threads named jetty-v-thread-0, jetty-v-thread-1, and so on.
        if (configurationModel.getServer().isUseVirtualThreads()) {
            threadPool = new QueuedThreadPool();
            ThreadFactory factory = Thread.ofVirtual()
                    .name("jetty-v-thread-", 0)
                    .factory();
            ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
            threadPool.setVirtualThreadsExecutor(executor);
        } else {
            // The bounded pool takes its maximum and idle timeout from configuration, with a fixed
            // minimum of 10 threads.
            threadPool = new QueuedThreadPool(configurationModel.getServer().getMaxThreads(), 10, configurationModel.getServer().getIdleTimeout());
            threadPool.setName("jetty-thread");
        }

        // create server
        Server server = new Server(threadPool);
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // Leaves the Jetty version out of response headers.
        httpConfiguration.setSendServerVersion(false);
        ServerConnector connector = new ServerConnector(server, new ConnectionFactory[]{new HttpConnectionFactory(httpConfiguration)});
        connector.setPort(configurationModel.getServer().getPort());
        // The connector's idle timeout reuses the same configured value as the thread pool.
        connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

        // Init metrics and automatic bind for jetty threads
        Metrics.initMetrics();
        // Bound before start so Jetty's thread metrics are recorded from the first request.
        Metrics.bindJettyServerMetrics(server);

        // Instantiate the handler for Swagger, service and metric
        PathMappingsHandler root = new PathMappingsHandler();

        root.addMapping(PathSpec.from(SWAGGER), new SwaggerHandler());
        // The four execute routes differ only in the batch flag and version label, and each gets
        // its own ServiceCaller.
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler(false, new ServiceCaller(), "v2")));
        root.addMapping(PathSpec.from(API_V2 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true, new ServiceCaller(), "v2")));
        root.addMapping(PathSpec.from(API_V3 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler(false, new ServiceCaller(), "v3")));
        root.addMapping(PathSpec.from(API_V3 + EXECUTE_BATCH_FUN), new CustomHeaderHandler(new ExecuteFunHandler(true, new ServiceCaller(), "v3")));
        // The app's v3 route: the app from the path, the FUN as the body, the user from the headers.
        root.addMapping(new RegexPathSpec(API_V3_FUN + "$"), new CustomHeaderHandler(new ExecuteFunHandlerV3(new ServiceCallerV3())));
        // Metrics and Swagger are mapped without the CustomHeaderHandler wrapper used by the other
        // routes.
        root.addMapping(PathSpec.from(METRICS), new MetricsScrapeHandler());
        root.addMapping(PathSpec.from(LIVEZ), new CustomHeaderHandler(new LivezHandler()));
        root.addMapping(PathSpec.from(READYZ), new CustomHeaderHandler(new ReadyzHandler()));
        root.addMapping(PathSpec.from(WORKZ), new CustomHeaderHandler(new WorkzHandler()));

        //Installation of custom Kokos handler through adapter
        for (Map.Entry<String, HttpHandler> e : startupContext.getHandlersOverride().entrySet()) {
            // Each override is adapted to a Jetty handler and wrapped like the built-in routes. It
            // is mapped after them with its key as the path spec.
            Handler.Abstract jettyAdapter = new JettyHandlerAdapter(e.getValue());
            root.addMapping(PathSpec.from(e.getKey()), new CustomHeaderHandler(jettyAdapter));
            LOGGER.debug("Custom Kokos handler adapted and added for path: {}", e.getKey());
        }

        server.setHandler(root);
        // Allows up to 30000 ms for in-flight requests when the server stops.
        server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
        server.setStopAtShutdown(true);
        server.setErrorHandler(new ApiErrorHandler());
        server.addConnector(connector);

        // The hook logs and calls stop when the JVM shuts down. A failing stop is logged and does
        // not propagate.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down server gracefully");
            try {
                server.stop();
            } catch (Exception e) {
                LOGGER.error("Failed to stop Jetty Server");
            }

        }));

        // Throws if the server cannot start, for example when the port cannot be bound, and the
        // join below is never reached.
        server.start();

        if (server.isStarted()) {
            LOGGER.info("Micro executor Java Rpgle is started on port {}", configurationModel.getServer().getPort());
            LOGGER.info("Go to http://localhost:{}/swagger/index.html for api docs", configurationModel.getServer().getPort());
            // Logs each entry of the process-wide metadata once startup succeeds.
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().forEach((key, value) -> LOGGER.info("{}: {}", key, value));
        }

        // Blocks the calling thread until the server stops, so main does not return while serving.
        server.join();
    }

    @Deprecated
    public static <T extends MicroExecutorRpgleConfiguration> void startServer(String microExecutorId, Class<T> configurationClass) throws Exception {
        startServer(new MicroExecutorStartupContext<>(microExecutorId, configurationClass));
    }


    @Deprecated
    public static <T extends MicroExecutorRpgleConfiguration> void startServer(String microExecutorId, Class<T> configurationClass,
            Consumer<T> callBackFunction) throws Exception {
        // The callback is attached to the context and runs inside startServer after configuration
        // init.
        MicroExecutorStartupContext<T> startupContext = new MicroExecutorStartupContext<>(microExecutorId, configurationClass);
        startupContext.setCallBackFunction(callBackFunction);
        startServer(startupContext);
    }

}
