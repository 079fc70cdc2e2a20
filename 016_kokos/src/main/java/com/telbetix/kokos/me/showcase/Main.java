package com.telbetix.kokos.me.showcase;

import com.telbetix.kokos.entity.OktestRecord;
import com.telbetix.kokos.entity.OktestRecordRepository;
import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.EntityManagerConfig;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

public class Main {

    public static final String ME_ID = "me-java-showcase";

    public static void main(String[] args) throws Exception {
        // Loads the PostgreSQL JDBC driver class up front; if it is missing from the classpath,
        // startup fails here with ClassNotFoundException before any server starts.
        Class.forName("org.postgresql.Driver");
        // The repository must be registered before the server starts, so that requests for this
        // entity can find it.
        EntityManager.init(new EntityManagerConfig()
                .register(OktestRecord.class, new OktestRecordRepository()));

        MicroExecutorStartupContext<MicroExecutorConfiguration> startupContext =
                new MicroExecutorStartupContext<>(ME_ID, MicroExecutorConfiguration.class);

        // ME_ID identifies this micro executor in the startup context.
        RestApi.startServer(startupContext);
    }

}
