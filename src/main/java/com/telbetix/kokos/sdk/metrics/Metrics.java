/*
 * Holds one process-wide Prometheus registry in a public static field. initMetrics creates it
 * once, tags every meter with the micro executor id, and binds processor, class loader, memory, GC
 * and thread metrics. bindJettyServerMetrics adds connection metrics for a server's connectors,
 * and scrape renders the text. Neither reads the field with a null check, so initMetrics must run
 * first.
 */
package com.telbetix.kokos.sdk.metrics;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import org.eclipse.jetty.server.Server;

/**
 * The micro executor's Prometheus registry, tagged with its id: JVM metrics and the connections of
 * its Jetty server, scraped at /metrics.
 */
public class Metrics {

    public static PrometheusMeterRegistry PROMETHEUS_REGISTRY;

    /**
     * Repeated calls keep the first registry.
     */
    public static void initMetrics() {
        // A second call returns here and keeps the meters already bound to the first registry.
        if (PROMETHEUS_REGISTRY != null) return;
        PROMETHEUS_REGISTRY = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        String application = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();
        // A null id becomes the empty string, so the application tag always carries a value.
        PROMETHEUS_REGISTRY.config().commonTags("application", application != null ? application : "");
        new ProcessorMetrics().bindTo(PROMETHEUS_REGISTRY);
        new ClassLoaderMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmMemoryMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmGcMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmThreadMetrics().bindTo(PROMETHEUS_REGISTRY);
    }

    public static void bindJettyServerMetrics(Server server) {
        JettyConnectionMetrics.addToAllConnectors(server, PROMETHEUS_REGISTRY);
    }

    public static String scrape() {
        return PROMETHEUS_REGISTRY.scrape();
    }
}
