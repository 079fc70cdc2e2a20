/*
 * Starts the micro executor by initialising metrics and then starting the REST server with the
 * executor id and the config class. When the server invokes the callback, it loads the received
 * configuration into the ServiceConfig singleton and then runs ServiceInitializer.
 */
package com.telbetix.kokos.h53.me;

import com.telbetix.kokos.h53.me.model.MeServiceConfig;
import com.telbetix.kokos.h53.me.model.ServiceConfig;
import com.telbetix.kokos.h53.me.utils.ServiceInitializer;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;
import com.telbetix.kokos.sdk.metrics.Metrics;

import java.util.function.Consumer;

public class Main {

    private static final String DEFAULT_ME_ID = "me-java-h53";

    public static void main(String[] args) throws Exception {

        Metrics.initMetrics();

        Consumer<MeServiceConfig> callback = config -> {
            try {
                ServiceConfig.getInstance().initConfiguration(config);
                ServiceInitializer.init();
            } catch (Exception e) {
                // Configuration and init failures are wrapped because a Consumer cannot throw
                // checked exceptions.
                throw new RuntimeException(e);
            }
        };

        RestApi.startServer(DEFAULT_ME_ID, MeServiceConfig.class, callback);
    }
}
