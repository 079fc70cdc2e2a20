/*
 * Keeps one process-wide Prometheus registry, tagged with the application name, holding processor,
 * class-loader, memory, GC and thread meters plus a counter provider for each metric type.
 * initMetrics must run first, because the other methods use the registry and the provider map
 * directly. Callers then attach Jetty connection metrics, add to tagged counters and scrape the
 * text output.
 */
package com.telbetix.kokos.dispatcher.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;

public class Metrics {

    private static PrometheusMeterRegistry PROMETHEUS_REGISTRY;

    private static final Map<MetricsType, Meter.MeterProvider<Counter>> COUNTER_METER_PROVIDER = new ConcurrentHashMap<>();

    public static void initMetrics() {
        // Later calls return here, so meters that are already bound stay in the first registry.
        if (PROMETHEUS_REGISTRY != null) return;
        PROMETHEUS_REGISTRY = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        PROMETHEUS_REGISTRY.config()
                .commonTags("application", "kokos-dispatcher");

        initJVMMetrics();

        // The provider creates or reuses one counter for each distinct tag set.
        COUNTER_METER_PROVIDER.put(MetricsType.FUN_COUNTER, Counter.builder("kokos_fun_counter")
                .description("the total number of executed FUNs")
                .withRegistry(PROMETHEUS_REGISTRY)
        );
    }

    private static void initJVMMetrics() {
        new ProcessorMetrics().bindTo(PROMETHEUS_REGISTRY);
        new ClassLoaderMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmMemoryMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmGcMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmThreadMetrics().bindTo(PROMETHEUS_REGISTRY);
    }

    public static void bindJettyServerMetrics(Server server) {
        JettyConnectionMetrics.addToAllConnectors(server, PROMETHEUS_REGISTRY);
    }

    /**
     * Tags are key/value pairs, so Micrometer expects an even count; size is added to that tag
     * set's counter.
     */
    public static void incrementCounter(MetricsType metricsType, int size, String... tags) {
        COUNTER_METER_PROVIDER.get(metricsType).withTags(tags)
                .increment(size);
    }

    public static String scrape() {
        return PROMETHEUS_REGISTRY.scrape();
    }

}
