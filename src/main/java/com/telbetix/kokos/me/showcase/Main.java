/*
 * Entry point that registers the OktestRecord repository with the entity manager, prepares a
 * startup context for the id in ME_ID, installs a callback that initialises configuration,
 * entities and the optional batch scheduler, and then starts the REST server with that context.
 */
package com.telbetix.kokos.me.showcase;

import com.telbetix.kokos.config.KokosConfiguration;
import com.telbetix.kokos.entity.EntityBootstrap;
import com.telbetix.kokos.entity.OktestRecord;
import com.telbetix.kokos.entity.OktestRecordRepository;
import com.telbetix.kokos.quartz.BatchManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorStartupContext;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.EntityManagerConfig;
import com.telbetix.kokos.sdk.entrypoint.restapi.RestApi;

public class Main {

    public static final String ME_ID = "me-java-showcase";

    public static void main(String[] args) throws Exception {
        // Loading the PostgreSQL driver class up front makes it known to JDBC's DriverManager.
        Class.forName("org.postgresql.Driver");
        EntityManager.init(new EntityManagerConfig()
                .register(OktestRecord.class, new OktestRecordRepository()));

        MicroExecutorStartupContext<KokosConfiguration> startupContext =
                new MicroExecutorStartupContext<>(ME_ID, KokosConfiguration.class);
        // Once the configuration is loaded: the batch log and cron job entities are registered, and
        // the Quartz scheduler (PostgreSQL, env BATCH_PGSQL_URI) starts when the YAML has a batch
        // section.
        startupContext.setCallBackFunction(configuration -> {
            KokosConfiguration.init(configuration);
            EntityBootstrap.registerAll();
            // Without a batch section the scheduler stays off, though the entities are still
            // registered.
            if (configuration.getBatch() != null) {
                try {
                    BatchManager.initBatch(configuration.getBatch());
                } catch (Exception e) {
                    // A failure starting the batch layer is rethrown unchecked so it leaves the
                    // callback rather than being lost.
                    throw new RuntimeException(e);
                }
            }
        });

        RestApi.startServer(startupContext);
    }

}
