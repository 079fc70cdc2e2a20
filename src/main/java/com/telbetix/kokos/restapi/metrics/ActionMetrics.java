/*
 * Times actions and publishes each timing to the Prometheus registry from Metrics, tagged with
 * alias, user and status. init must run before record, because until then ACTION_TIMER is null and
 * record returns without recording anything. Callers take System.nanoTime() when the action starts
 * and pass it as startNanos; record measures from there to its own call.
 */
package com.telbetix.kokos.restapi.metrics;

import com.telbetix.kokos.sdk.metrics.Metrics;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

public final class ActionMetrics {

    private static Meter.MeterProvider<Timer> ACTION_TIMER;

    private ActionMetrics() {
    }

    public static void init() {
        Metrics.initMetrics();
        ACTION_TIMER = Timer.builder(CustomMetricsType.ACTION_TIMER.getName())
                .description(CustomMetricsType.ACTION_TIMER.getDescription())
                .withRegistry(Metrics.PROMETHEUS_REGISTRY);
    }

    public static void record(String alias, String user, String status, long startNanos) {
        if (ACTION_TIMER == null) {
            return;
        }
        // Null arguments become empty strings through nullToEmpty, so every recorded series
        // carries all three tags with a non-null value.
        ACTION_TIMER
                .withTags("alias", nullToEmpty(alias),
                        "user", nullToEmpty(user),
                        "status", nullToEmpty(status))
                .record(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
