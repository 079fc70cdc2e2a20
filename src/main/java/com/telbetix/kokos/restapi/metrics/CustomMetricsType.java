/*
 * Gives each custom metric a fixed name and description, and the getters read both back.
 */
package com.telbetix.kokos.restapi.metrics;

/**
 * The metrics of me-java-restapi, by name and description.
 */
public enum CustomMetricsType {

    ACTION_TIMER("kokos_restapi_action", "Time taken by an action call, by alias, user and status");

    private final String name;
    private final String description;

    CustomMetricsType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
