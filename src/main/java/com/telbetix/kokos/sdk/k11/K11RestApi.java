/*
 * Registers K11Handler on a fixed path and then starts the shared REST server with the caller's
 * configuration class and callback.
 */
package com.telbetix.kokos.sdk.k11;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.K11Handler;

import java.util.function.Consumer;

public class K11RestApi {

  public static <T extends MicroExecutorConfiguration> void startServer(String microExecutorId, Class<T> configurationClass,
      Consumer<T> callBackFunction) throws Exception {
    // The endpoint is added before the server is started.
    RestApi.addEndpoint("/api/v2/k11Request", new K11Handler());
    RestApi.startServer(microExecutorId, configurationClass, callBackFunction);
  }
}
