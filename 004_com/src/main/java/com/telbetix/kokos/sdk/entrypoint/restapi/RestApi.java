/*
 * Boots an embedded Jetty server for a micro executor: configuration is loaded for the given id,
 * optionally adjusted by a callback, and then read for the port and idle timeout. Requests run on
 * virtual threads. Paths under /swagger/ serve files from the classpath folder "static". Both
 * /api/v1 and /api/v2 map livez, readyz and executeFun handlers wrapped in CustomHeaderHandler,
 * and differ only in the executeFun handler. startServer blocks in join until the server stops,
 * and a JVM shutdown hook stops it.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.CustomHeaderHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ExecuteFunHandlerV2;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.LivezHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ReadyzHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.eclipse.jetty.http.pathmap.PathSpec;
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

  private static final String LIVEZ = "/livez";
  private static final String READYZ = "/readyz";
  private static final String SWAGGER = "/swagger/*";
  /**
   * 1000 * 30 is 30,000 ms, that is 30 seconds, passed to setStopTimeout as the limit for a
   * graceful stop.
   */
  private static final long DEFAULT_SHUTDOWN_TIMEOUT = 1000 * 30;

  /**
   * Start the rest api server
   *
   * @param microExecutorId the micro executor id
   * @param configurationClass Configuration class, must extends MicroExecutorConfiguration
   */
  public static <T extends MicroExecutorConfiguration> void startServer(
      final String microExecutorId, Class<T> configurationClass) throws Exception {
    // A null callback leaves the loaded configuration unchanged.
    startServer(microExecutorId, configurationClass, null);
  }

  /**
   * Start the rest api server
   *
   * @param microExecutorId the micro executor id
   * @param configurationClass Configuration class, must extends MicroExecutorConfiguration
   * @param callBackFunction Call back function to consume or add extra configuration
   */
  public static <T extends MicroExecutorConfiguration> void startServer(
      final String microExecutorId,
      Class<T> configurationClass,
      Consumer<T> callBackFunction)
      throws Exception {
    T configurationModel = ConfigurationManager.init(microExecutorId, configurationClass);
    // The callback runs before any server setting reads the configuration, so port or timeout
    // changes it makes take effect.
    if (callBackFunction != null) {
      callBackFunction.accept(configurationModel);
    }

    QueuedThreadPool threadPool = new QueuedThreadPool();
    // Each task gets a new virtual thread, named with a counter that starts at 0, e.g. v-thread-0,
    // then v-thread-1.
    ThreadFactory factory = Thread.ofVirtual().name("v-thread-", 0).factory();
    ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
    threadPool.setVirtualThreadsExecutor(executor);
    Server server = new Server(threadPool);

    HttpConfiguration httpConfiguration = new HttpConfiguration();
    // Keeps the server version out of response headers.
    httpConfiguration.setSendServerVersion(false);
    ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
    connector.setPort(configurationModel.getServer().getPort());
    connector.setIdleTimeout(configurationModel.getServer().getIdleTimeout());

    PathMappingsHandler root = new PathMappingsHandler();

    ResourceHandler swaggerHandler = new ResourceHandler();
    // getResource returns null when there is no "static" resource on the classpath, which makes
    // this line throw and aborts startup.
    String resourceBasePath = RestApi.class.getClassLoader().getResource("static").toURI().toString();
    swaggerHandler.setBaseResource(
        ResourceFactory.of(swaggerHandler).newResource(resourceBasePath));
    // Directory listings are refused, while byte-range requests are accepted.
    swaggerHandler.setDirAllowed(false);
    swaggerHandler.setAcceptRanges(true);

    root.addMapping(PathSpec.from(SWAGGER), swaggerHandler); // e.g. /swagger/index.html

    root.addMapping(PathSpec.from(API_V1 + LIVEZ), new CustomHeaderHandler(new LivezHandler()));
    root.addMapping(PathSpec.from(API_V1 + READYZ), new CustomHeaderHandler(new ReadyzHandler()));
    root.addMapping(PathSpec.from(API_V1 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandler()));

    root.addMapping(PathSpec.from(API_V2 + LIVEZ), new CustomHeaderHandler(new LivezHandler()));
    root.addMapping(PathSpec.from(API_V2 + READYZ), new CustomHeaderHandler(new ReadyzHandler()));
    root.addMapping(PathSpec.from(API_V2 + EXECUTE_FUN), new CustomHeaderHandler(new ExecuteFunHandlerV2()));

    server.setHandler(root);

    server.setStopTimeout(DEFAULT_SHUTDOWN_TIMEOUT);
    // setStopAtShutdown makes Jetty itself stop the server on JVM exit, in addition to the hook
    // registered below; a stop waits up to the timeout set above.
    server.setStopAtShutdown(true);
    server.setErrorHandler(new ApiErrorHandler());
    server.addConnector(connector);

    // Graceful shutdown when the JVM terminates (e.g. SIGTERM)
    Runtime.getRuntime()
        .addShutdownHook(
            new Thread(
                () -> {
                  LOGGER.info("Shutting down server gracefully");
                  try {
                    server.stop();
                  } catch (Exception e) {
                    LOGGER.error("Failed to stop Jetty Server");
                  }
                }));
    server.start();
    // The startup lines are logged only if start left the server in the started state.
    if (server.isStarted()) {
      LOGGER.info("Micro executor Java is started on port {}", configurationModel.getServer().getPort());
      LOGGER.info(
          "Go to http://localhost:{}/swagger/index.html for api docs",
          configurationModel.getServer().getPort());
    }
    // join blocks the calling thread until the server's thread pool ends, so startServer does not
    // return while the server is running.
    server.join();
  }
}
