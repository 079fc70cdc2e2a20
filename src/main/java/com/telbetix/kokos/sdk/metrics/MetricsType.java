package com.telbetix.kokos.sdk.metrics;

/**
 * A kind of metric: the name it is registered under and its description.
 */
public interface MetricsType {

    String getName();

    String getDescription();
}
