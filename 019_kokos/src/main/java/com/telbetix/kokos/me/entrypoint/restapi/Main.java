/*
 * Starts the REST entry point of a micro executor. It builds a startup context from a fixed
 * executor identifier and the base configuration class, then hands that context to the server
 * starter.
 */
package com.telbetix.kokos.me.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

public class Main {

    private static final String ME_ID = "me-cobol-showcase";

    public static void main(String[] args) throws Exception {
        MicroExecutorStartupContext<MicroExecutorConfiguration> startupContext = new MicroExecutorStartupContext<>(ME_ID, MicroExecutorConfiguration.class);

        RestApi.startServer(startupContext);
    }

}
