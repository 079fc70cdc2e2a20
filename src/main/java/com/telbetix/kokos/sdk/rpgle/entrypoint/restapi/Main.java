package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

public class Main {

    /**
     * Identifier passed to the server at startup together with the configuration class.
     */
    private static final String ME_ID = "me-java-rpgle-example";

    public static void main(String[] args) throws Exception {
        //ME ID and configuration class are mandatory in order to start the server
        RestApi.startServer(new MicroExecutorStartupContext(ME_ID, MicroExecutorRpgleConfiguration.class));
    }

}
