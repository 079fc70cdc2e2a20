package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.EntityRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder that registers the batch catalog entities with the shared registry.
 */
public final class EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityBootstrap.class);

    private EntityBootstrap() {
    }

    /**
     * Each type code is paired with a prototype entity and its repository; codes must match the
     * TelbetixObj types of the classes.
     */
    public static void registerAll() {
        EntityRegistry registry = EntityRegistry.getInstance();
        registry.register("OKBCHLOG", new BatchLog(), new BatchLogRepository());
        registry.register("OKFLWLOG", new FlowLog(), new FlowLogRepository());
        registry.register("OKCRNJOB", new CronJob(), new CronJobRepository());
        LOGGER.info("Registered batch catalog entities: OKBCHLOG, OKFLWLOG, OKCRNJOB");
    }
}
