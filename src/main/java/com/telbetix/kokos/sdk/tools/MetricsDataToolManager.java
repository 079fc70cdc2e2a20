/*
 * Exposes Micrometer metrics through a single Prometheus registry held in a static field.
 * initMetrics must run first: it creates the registry and binds JVM class-loading, memory, GC,
 * thread and virtual-thread meters. After that, callers can register counter providers and gauges
 * against it and read everything back as Prometheus text through scrape. Counters are looked up by
 * MetricsType in a shared map, so each counter type has to be added before it is incremented.
 */
package com.telbetix.kokos.sdk.tools;

import com.telbetix.kokos.sdk.metrics.Metrics;
import com.telbetix.kokos.sdk.metrics.MetricsType;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.java21.instrument.binder.jdk.VirtualThreadMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import org.eclipse.jetty.server.Server;

@SdkTool(name = "Metrics", description = "Metrics tool is used to collect quantitative " +
        "measurements about the state of the system.")
public class MetricsDataToolManager extends DataToolManager {

    /**
     * Stays null until initMetrics runs, and every method here except bindJettyServerMetrics reads
     * this field. Calling scrape while it is still null throws NullPointerException.
     */
    public static PrometheusMeterRegistry PROMETHEUS_REGISTRY;

    /**
     * Holds one counter provider per MetricsType, keyed by the type itself. The provider turns the
     * tag values given at increment time into the concrete counter.
     */
    private final static Map<MetricsType, Meter.MeterProvider<Counter>> COUNTER_METER_PROVIDER = new ConcurrentHashMap<>();

    @SdkToolMethod(description = "Setup registry to start collecting metrics; class loading, JVM memory, JVM garbage collection, threads and virtual thread.")
    public static void initMetrics() {
        // A second call does nothing, so the registry and the JVM binders are created only once
        // per class load.
        if (PROMETHEUS_REGISTRY != null) {
            return;
        }

        PROMETHEUS_REGISTRY = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        // Binding happens after the field is assigned, because initJVMMetrics reads the static
        // field rather than taking the registry as a parameter.
        initJVMMetrics();
    }

    /**
     * Each binder registers its own set of meters on the shared registry. The virtual-thread
     * binder comes from Micrometer's Java 21 module.
     */
    private static void initJVMMetrics() {
        new ClassLoaderMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmMemoryMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmGcMetrics().bindTo(PROMETHEUS_REGISTRY);
        new JvmThreadMetrics().bindTo(PROMETHEUS_REGISTRY);
        new VirtualThreadMetrics().bindTo(PROMETHEUS_REGISTRY);
    }

    @SdkToolMethod(description = "Allow Jetty to bind metrics to the register; this can be helpful to monitor traffic and network.",
            params = { @SdkToolMethod.Param(name = "server", description = "The instance of Jetty server object.", type = "org.eclipse.jetty.server.Server") }
    )
    public static void bindJettyServerMetrics(Server server) {
        // Binds Jetty connection metrics for every connector of the given server. The target is
        // the registry held by Metrics, not this class's own field.
        JettyConnectionMetrics.addToAllConnectors(server, Metrics.PROMETHEUS_REGISTRY);
    }

    @SdkToolMethod(description = "Attaches a counter to a specified metric type. Counter allows to count the occurrence of certain events.",
            params = { @SdkToolMethod.Param(name = "metricType", description = "The instance of MetricsType object to attach counter to.", type = "com.telbetix.kokos.sdk.metrics.MetricsType") }
    )
    public static void addCounterMetric(MetricsType metricType) {

        // Stores a provider rather than a registered counter, so no meter exists until
        // incrementCounter supplies tags. Adding the same MetricsType again replaces the earlier
        // provider in the map.
        COUNTER_METER_PROVIDER.put(metricType, Counter.builder(metricType.getName())
                .description(metricType.getDescription())
                .withRegistry(PROMETHEUS_REGISTRY) );
    }

    @SdkToolMethod(description = "Increments a counted attached to a metric.",
            params = {
                    @SdkToolMethod.Param(name = "metricType", description = "The instance of MetricsType object to attach counter to.", type = "com.telbetix.kokos.sdk.metrics.MetricsType"),
                    @SdkToolMethod.Param(name = "size", description = "An integer representing the amount counter should be incremented.", type = "int"),
                    @SdkToolMethod.Param(name = "tags", description = "A variable number of arguments that selects the metric type by tags.", type = "String[]")
            }
    )
    public static void incrementCounter(MetricsType metricsType, int size, String... tags) {
        // If addCounterMetric was never called for this type, get returns null and this chain
        // throws NullPointerException. Micrometer reads the tags as key/value pairs: ("route",
        // "/a") yields one tag, and an odd number of strings is rejected. The int size is widened
        // to double, so a size of 3 adds 3.0.
        COUNTER_METER_PROVIDER.get(metricsType)
                .withTags(tags)
                .increment(size);
    }

    @SdkToolMethod(description = "Adds a gauge to a specified metric type. Gauge registers the current metrics state which value can change over time.",
            params = {
                    @SdkToolMethod.Param(name = "metricType", description = "The instance of MetricsType object to add gauge to.", type = "com.telbetix.kokos.sdk.metrics.MetricsType"),
                    @SdkToolMethod.Param(name = "stateObject", description = "The instance of the object from which metric is extracted using the function.", type = "<T>"),
                    @SdkToolMethod.Param(name = "valueFunction", description = "A function that takes the state object and return a double representing its state.")
            },
            returns = "<T>"
    )
    public static <T> void addGaugeMetric(MetricsType metricType, T stateObject, ToDoubleFunction<T> valueFunction) {
        // Micrometer samples valueFunction on stateObject every time the registry is read. By
        // default it holds only a weak reference to stateObject, so the caller must keep the
        // object alive or the gauge reports NaN.
        Gauge.builder(metricType.getName(), stateObject, valueFunction)
                .description(metricType.getDescription())
                .register(PROMETHEUS_REGISTRY);
    }

    @SdkToolMethod(description = "Collects all metrics and returns them in a suitable format.", returns = "String")
    public static String scrape() {
        // Renders every meter in the registry in the Prometheus text exposition format.
        return PROMETHEUS_REGISTRY.scrape();
    }

}
