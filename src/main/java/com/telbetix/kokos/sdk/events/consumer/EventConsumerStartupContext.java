package com.telbetix.kokos.sdk.events.consumer;

import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.BaseEvent;
import com.telbetix.kokos.sdk.health.HealthState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Configuration for a single RabbitMQ queue/event combination.
 *
 * <p>Each context describes the queue to subscribe to, the topic exchange it is bound to,
 * the event class to deserialise, the handler, and optional RabbitMQ tuning parameters.</p>
 *
 * @param <T> Concrete event type extending {@link BaseEvent}.
 */
public class EventConsumerStartupContext<T extends BaseEvent> {

    /**
     * Required; startConsumer rejects a context whose queueName, eventHandler or eventClass is
     * null.
     */
    private final String queueName;
    private final Consumer<T> eventHandler;
    private final Class<T> eventClass;
    /**
     * Insertion order is kept, and no duplicate check is made; adding the same key twice binds it
     * twice.
     */
    private final List<String> routingKeys = new ArrayList<>();
    /**
     * A LinkedHashMap keeps arguments in insertion order; a repeated key keeps its first position
     * and takes the latest value.
     */
    private final Map<String, Object> extraQueueArgs = new LinkedHashMap<>();

    /**
     * Health state instance for this context's domain. When non-null,
     * {@link com.telbetix.kokos.sdk.events.consumer.EventConsumer#startConsumer} sets it to
     * {@code ready=true, live=true} once all channels are established, and
     * {@code live=false} if the channel or connection closes unexpectedly.
     */
    private HealthState healthState;
    /**
     * A null value defers to the RABBITMQ_TTL variable and then to 30 000 ms at startup.
     */
    private Long ttl;
    /**
     * A null value defers to the RABBITMQ_QOS variable and then to 200 at startup; applyProfile
     * fills it only while it is null.
     */
    private Integer qos;

    /**
     * Exchange this context subscribes to. Defaults to {@link RabbitMQManager#TELBETIX_EXCHANGE_EVT}.
     * Use {@link RabbitMQManager#TELBETIX_EXCHANGE_BUSINESS_EVT} for business-state events and
     * {@link RabbitMQManager#TELBETIX_EXCHANGE_AUTH_EVT} for authentication events.
     */
    private String exchange = RabbitMQManager.TELBETIX_EXCHANGE_EVT;

    /**
     * @param queueName            RabbitMQ queue to subscribe to.
     * @param eventClass           Concrete {@link BaseEvent} subclass to deserialise messages into.
     * @param eventHandler         Callback invoked for each successfully deserialised event.
     */
    public EventConsumerStartupContext(String queueName,
                                       Class<T> eventClass,
                                       Consumer<T> eventHandler) {
        this.queueName = queueName;
        this.eventClass = eventClass;
        this.eventHandler = eventHandler;
    }

    public String getQueueName() {
        return queueName;
    }

    public Consumer<T> getEventHandler() {
        return eventHandler;
    }

    public Class<T> getEventClass() {
        return eventClass;
    }

    /**
     * Optional per-context message TTL in milliseconds.
     * When {@code null}, the consumer falls back to the {@code RABBITMQ_TTL} environment variable,
     * then to 30 000 ms.
     */
    public Long getTtl() {
        return ttl;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    /**
     * Optional per-context prefetch count (max unacked messages per consumer).
     * When {@code null}, the consumer reads the {@code RABBITMQ_QOS} environment variable,
     * then falls back to 200.
     */
    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    /** Ordered list of routing keys to bind the queue to. Falls back to {@code [queueName + ".in"]} when empty. */
    public List<String> getRoutingKeys() {
        // Returns a fresh immutable list when no key was added, so "ORDERS" binds "ORDERS.in";
        // otherwise it returns the live internal list.
        if (routingKeys.isEmpty()) return List.of(queueName + RabbitMQManager.SUFFIX_ROUTING_KEY);
        return routingKeys;
    }

    /**
     * Adds a routing key to bind this queue to on the topic exchange.
     * Call multiple times to fan-in multiple event types (e.g. different product types)
     * into the same queue and consumer handler.
     *
     * @param routingKey e.g. {@code "TD_ATTENTION.in"}
     */
    public void addRoutingKey(String routingKey) {
        // Null or blank keys are silently ignored.
        if (routingKey != null && !routingKey.isBlank()) routingKeys.add(routingKey);
    }

    /** The exchange to bind the queue to. */
    public String getExchange() {
        return exchange;
    }

    /** Sets the exchange. Defaults to {@link RabbitMQManager#TELBETIX_EXCHANGE_EVT}. */
    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    /**
     * Adds a RabbitMQ queue argument to be passed to {@code queueDeclare}.
     *
     * <p>Extra arguments are merged on top of the built-in defaults (e.g. {@code x-message-ttl}).
     * <strong>They must be consistent with the arguments used when the queue was first
     * declared by the producer</strong> — RabbitMQ rejects a declaration if any argument
     * differs from the existing queue.</p>
     *
     * <p>Prefer {@link #applyProfile(RabbitMQManager.QueueProfile)} for well-known configurations.
     * Use this method directly for custom or one-off arguments.</p>
     *
     * @param key   Argument name as defined in the RabbitMQ protocol (e.g. {@code "x-max-priority"}).
     * @param value Argument value — must be a type accepted by the AMQP client
     *              ({@link String}, {@link Integer}, {@link Long}, {@link Boolean}, etc.).
     */
    public void addQueueArg(String key, Object value) {
        if (key != null && !key.isBlank()) {
            // A repeated key replaces the earlier value. A null value is stored as-is.
            extraQueueArgs.put(key, value);
        }
    }

    /**
     * Returns an immutable view of the extra queue arguments registered for this context.
     * Always non-null; empty when no profile or custom argument has been applied.
     */
    public Map<String, Object> getExtraQueueArgs() {
        return Collections.unmodifiableMap(extraQueueArgs);
    }

    /**
     * Applies a {@link RabbitMQManager.QueueProfile} to this context, setting the profile's
     * extra queue arguments via {@link #addQueueArg(String, Object)} and, when no QoS has been
     * set yet, the recommended QoS (can be overridden afterwards via {@link #setQos(Integer)}).
     *
     * <p>Calling {@code applyProfile} multiple times is safe: arguments are merged into
     * the same map and the last call wins for any key that appears in more than one profile.</p>
     *
     * <pre>{@code
     * EventConsumerStartupContext<MyEvent> ctx =
     *         new EventConsumerStartupContext<>("MY_QUEUE", MyEvent.class, this::onEvent);
     * ctx.applyProfile(RabbitMQManager.QueueProfile.HIGH_PRIORITY);
     * ctx.setTtl(60_000L);
     * ctx.setQos(10); // override the profile's recommended 20
     * }</pre>
     *
     * @param profile The profile to apply; must not be null.
     */
    public void applyProfile(RabbitMQManager.QueueProfile profile) {
        // A null profile throws NullPointerException here, before any argument is added.
        profile.extraArgs().forEach(this::addQueueArg);
        // An explicit setQos wins over the profile regardless of call order; with several
        // profiles, the first one's QoS is kept.
        if (this.qos == null) {
            this.setQos(profile.defaultQos());
        }
    }

    /**
     * Returns the {@link HealthState} attached to this context. The consumer synchronises
     * the instance's readiness flags with its actual connection/channel state.
     */
    public HealthState getHealthState() {
        return healthState;
    }

    public void setHealthState(HealthState healthState) {
        this.healthState = healthState;
    }
}
