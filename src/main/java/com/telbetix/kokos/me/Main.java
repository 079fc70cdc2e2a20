/*
 * Starts the micro-executor REST server after registering version metadata under the executor id
 * and installing a callback that copies the loaded MURUNT_01 service settings into the shared
 * MicroExecutorConfiguration singleton. The metadata and callback must be set on the startup
 * context before startServer receives it.
 */
package com.telbetix.kokos.me;

import com.telbetix.kokos.me.configuration.Configuration;
import com.telbetix.kokos.me.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.rpgle.entrypoint.restapi.RestApi;
import com.telbetix.kokos.service.MURUNT_01;

import java.util.HashMap;
import java.util.Map;

/**
 * Sample Main class.
 *
 * <ul>
 *   <li>Create context to start server</li>
 *   <li>Set up Callback function to register the MURUNT_01 configuration</li>
 *   <li>Add your micro-executor metadata</li>
 *   <li>Start server</li>
 * </ul>
 *
 */
public class Main {

    private static final String ME_ID = "me-rpgle-smeuperp";

    public static void main(String[] args) throws Exception {

        Map<String, String> metadata = new HashMap<>();
        // The value reads "version, revision"; when the properties resource is missing both parts
        // are empty, giving ", ".
        metadata.put(ME_ID, String.format("%s, %s", Metadata.VERSION, Metadata.REVISION));

        MicroExecutorStartupContext<Configuration> startupContext = new MicroExecutorStartupContext<>(ME_ID, Configuration.class);
        startupContext.setCallBackFunction(configuration -> {

            MicroExecutorConfiguration microExecutorConfiguration = MicroExecutorConfiguration.getInstance();

            // Both checks matter because setServices can replace the defaulted services object
            // with null, for example from a JSON null.
            if (configuration.getServices() != null && configuration.getServices().getMURUNT_01() != null) {
                microExecutorConfiguration.putService(MURUNT_01.class.getName(), configuration.getServices().getMURUNT_01());
            }

        });

        startupContext.setMicroExecutorMetadata(metadata);
        RestApi.startServer(startupContext);
    }
}
