package com.telbetix.kokos.sdk.events.consumer;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.RetryPolicy;
import com.telbetix.kokos.sdk.events.model.BaseEvent;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.health.HealthState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared RabbitMQ consumer for AMQP (queue-based) subscriptions.
 *
 * <p>Applications that need to consume one or more queues use
 * {@link #startConsumer(EventConsumerStartupContext...)} or
 * {@link #startConsumerWithRetry(EventConsumerStartupContext...)}. The consumer creates one
 * dedicated RabbitMQ channel per context, using a single shared connection.</p>
 * <p>Each context supports two additional RabbitMQ configuration properties beyond the
 * standard queue name and event handler:</p>
 * <ul>
 *   <li><b>ttl</b>: message time-to-live (ms). When {@code null}, resolved from the
 *       {@code RABBITMQ_TTL} environment variable; defaults to
 *       {@link #DEFAULT_TTL} (30 000 ms) if neither is set. (server-side).</li>
 *   <li><b>qos</b>: prefetch count (max unacked messages per consumer). When {@code null},
 *       resolved from the {@code RABBITMQ_QOS} environment variable; defaults to
 *       {@link #DEFAULT_QOS} (200) if neither is set.</li>
 * </ul>
 *
 * <p>Example — single queue with defaults:</p>
 * <pre>{@code
 * EventConsumer.startConsumerWithRetry(
 *     new EventConsumerStartupContext<>(ANALYTICS_QUEUE, CIBudgetDto.class, this::onCiBudget)
 * );
 * }</pre>
 *
 * <p>Example — multiple queues with custom options:</p>
 * <pre>{@code
 * EventConsumerStartupContext<CIBudgetDto> authCtx =
 *     new EventConsumerStartupContext<>(ANALYTICS_AUTHENTICATION_QUEUE, CIBudgetDto.class, this::onCiBudget);
 * authCtx.setTtl(60_000L);
 * authCtx.setQos(5);
 *
 * EventConsumer.startConsumerWithRetry(
 *         new EventConsumerStartupContext<>(PRODUCT_QUEUE, OrderEventDto.class, this::onOrder),
 *         authCtx
 * );
 * }</pre>
 */
public class EventConsumer {

    /**
     * Static facade: all readiness and liveness state is class-wide, so only one running
     * startConsumer call is tracked at a time.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EventConsumer.class);

    /**
     * Default prefetch count (max unacked messages per consumer).
     * Can be overridden per-context via {@link EventConsumerStartupContext#setQos(Integer)}
     * or globally via the {@code RABBITMQ_QOS} environment variable (used as fallback when
     * {@code ctx.getQos()} is null).
     */
    private static final int DEFAULT_QOS = 200;

    /**
     * Default message TTL in milliseconds, used for the {@code x-message-ttl} argument declared
     * on the queue. RabbitMQ rejects re-declaration if any argument differs from the existing
     * queue, so the consumer must use the same value the sender used when creating the queue.
     */
    private static final long DEFAULT_TTL = 30000L;

    /**
     * Readiness flag — {@code true} only once every registered queue channel is open and
     * {@code basicConsume} has registered the subscription on the broker.
     */
    private static volatile boolean ready = false;

    /**
     * Reference to the shared RabbitMQ connection, kept for liveness checks.
     * Set in {@link #startConsumer(EventConsumerStartupContext...)} and cleared when startup fails.
     */
    private static volatile Connection sharedConnectionRef = null;

    /**
     * Channels opened by the currently running {@code startConsumer()} call.
     * {@link CopyOnWriteArrayList} allows concurrent reads from {@link #isLive()} while
     * channels are added on startup and removed on failure.
     */
    private static final List<Channel> activeChannels = new CopyOnWriteArrayList<>();

    private EventConsumer() {}

    /**
     * Returns {@code true} once all queue subscriptions are established on the broker.
     */
    public static boolean isReady() {
        return ready;
    }

    /**
     * Returns {@code true} if the consumer is alive: either still in the startup phase
     * (not yet ready) or fully ready with an open connection and all channels open.
     *
     * <p>Returns {@code false} only when the consumer was ready but its connection or
     * any channel is no longer open — which indicates an unexpected failure.</p>
     */
    public static boolean isLive() {
        // While not ready, liveness always reports true so a probe cannot kill the process during
        // connect or retry backoff.
        if (!ready) {
            // Startup phase (connecting / reconnecting) — never liveness-fail here.
            return true;
        }
        // A dropped connection makes the consumer not live even before the shutdown listener has
        // reset ready.
        if (sharedConnectionRef == null || !sharedConnectionRef.isOpen()) {
            return false;
        }
        for (Channel ch : activeChannels) {
            if (!ch.isOpen()) return false;
        }
        return true;
    }

    /**
     * Convenience overload for a single {@link EventConsumerStartupContext}.
     */
    public static void startConsumer(EventConsumerStartupContext<?> context)
            throws IOException, TimeoutException, InterruptedException {
        startConsumer(new EventConsumerStartupContext<?>[]{context});
    }

    /**
     * Convenience overload for a single {@link EventConsumerStartupContext}.
     * Retries the entire consumer startup with the {@linkplain RetryPolicy#standard() default policy}.
     *
     * @throws Exception if the consumer cannot be started after all retry attempts.
     */
    public static void startConsumerWithRetry(EventConsumerStartupContext<?> context) throws Exception {
        startConsumerWithRetry(RetryPolicy.standard(), context);
    }

    /**
     * Retries the entire consumer startup (connection + all channel subscriptions) with the
     * {@linkplain RetryPolicy#standard() default policy}. Since a lost connection makes
     * {@code startConsumer} throw, this also reconnects after transient failures.
     *
     * @throws Exception if the consumer cannot be started after all retry attempts.
     */
    public static void startConsumerWithRetry(EventConsumerStartupContext<?>... contexts) throws Exception {
        startConsumerWithRetry(RetryPolicy.standard(), contexts);
    }

    /**
     * Retries the entire consumer startup (connection + all channel subscriptions) with a
     * custom {@link RetryPolicy}.
     *
     * @param policy   Retry configuration (max attempts, base delay).
     * @param contexts One context per queue subscription.
     * @throws Exception if the consumer cannot be started after all retry attempts.
     */
    public static void startConsumerWithRetry(RetryPolicy policy,
                                              EventConsumerStartupContext<?>... contexts) throws Exception {
        Objects.requireNonNull(policy, "policy must not be null");
        // Each retry reruns startConsumer from scratch, which opens a new connection and new
        // channels every time.
        policy.execute(() -> startConsumer(contexts));
    }

    /**
     * Initialises a single shared RabbitMQ connection and subscribes to all queues defined by
     * the provided contexts, then blocks until the consumer is shut down.
     *
     * <p>Each context gets its own RabbitMQ channel. All channels share one connection to
     * minimise TCP socket pressure.</p>
     *
     * <p>If a failure occurs mid-subscription, all channels that were successfully opened
     * before the failure are closed, together with the connection, before the exception
     * is rethrown. This prevents channel leaks when the broker is temporarily unreachable.</p>
     *
     * @param contexts One context per queue subscription.
     * @throws IOException      when the connection or any channel setup fails, or the connection is lost.
     * @throws TimeoutException when the RabbitMQ broker does not respond within the configured timeout.
     */
    public static void startConsumer(EventConsumerStartupContext<?>... contexts)
            throws IOException, TimeoutException, InterruptedException {

        // Rejects an empty call before any connection is opened.
        if (contexts == null || contexts.length == 0) {
            throw new IllegalArgumentException("At least one EventConsumerStartupContext must be provided");
        }

        // Fail fast: validate all contexts before opening any connection or channel.
        for (EventConsumerStartupContext<?> ctx : contexts) {
            Objects.requireNonNull(ctx, "context must not be null");
            Objects.requireNonNull(ctx.getQueueName(), "queueName must not be null");
            Objects.requireNonNull(ctx.getEventHandler(), "eventHandler must not be null");
            Objects.requireNonNull(ctx.getEventClass(), "eventClass must not be null");
        }

        // Collect distinct HealthState instances used across all contexts so they can be
        // updated together at the end of startup.
        Set<HealthState> healthStates =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (EventConsumerStartupContext<?> ctx : contexts) {
            if (ctx.getHealthState() != null) {
                healthStates.add(ctx.getHealthState());
            }
        }

        // One connection shared across all channels — minimises TCP socket pressure.
        RabbitMQManager sharedManager = new RabbitMQManager();
        try {
            sharedManager.generateConnection();
            // Published before any channel exists; isLive ignores it until ready is set.
            sharedConnectionRef = sharedManager.getConnection();
            LOGGER.info("RabbitMQ connection established for event consumer");
        } catch (IOException e) {
            LOGGER.error("Failed to establish RabbitMQ connection for event consumer: {}",
                    DataSourceConfigurationManager.getStandardMessageBrokerDataSource(), e);
            throw e;
        } catch (TimeoutException e) {
            LOGGER.error("RabbitMQ connection timed out during startup. The broker may be unreachable or overloaded.", e);
            throw e;
        }

        // Virtual Threads executor — one virtual thread spawned per task, not limited by a
        // fixed pool size.
        ExecutorService eventExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("event-consumer-", 0).factory());

        List<Channel> channels = new ArrayList<>();
        try {
            for (EventConsumerStartupContext<?> ctx : contexts) {
                String queueName = ctx.getQueueName();
                String exchange = ctx.getExchange();
                // Resolved per context, so a malformed RABBITMQ_QOS or RABBITMQ_TTL value throws
                // NumberFormatException here, which the cleanup below also handles.
                int qos = resolveQos(ctx.getQos());
                long ttl = resolveTtl(ctx.getTtl());

                LOGGER.info("Subscribing — exchange: '{}', queue: '{}'", exchange, queueName);
                try {
                    Channel channel = sharedManager.getConnection().createChannel();
                    channel.exchangeDeclare(exchange, "topic", true);

                    // The queue type is declared explicitly as "classic" rather than left to the
                    // broker default.
                    Map<String, Object> args = new HashMap<>();
                    // The resolved TTL is always sent, so the consumer's value must equal the one
                    // the queue was first declared with.
                    args.put("x-message-ttl", ttl);
                    args.put("x-queue-type", "classic");
                    // Merge any extra arguments registered by the caller (e.g. from a QueueProfile).
                    // Extra args take precedence over defaults and must be consistent with what
                    // the producer used when it first declared the queue.
                    args.putAll(ctx.getExtraQueueArgs());

                    channel.queueDeclare(queueName, true, false, false, args);
                    for (String routingKey : ctx.getRoutingKeys()) {
                        channel.queueBind(queueName, exchange, routingKey);
                        LOGGER.info("Bound queue '{}' to routing key '{}' on exchange '{}'",
                                queueName, routingKey, exchange);
                    }
                    // Prefetch is applied before basicConsume so the broker limits unacked
                    // deliveries from the first message onward.
                    channel.basicQos(qos);

                    // The consumer tag is derived from the queue name: queue "ORDERS" gets tag
                    // "ORDERS.tag".
                    String consumerTag = queueName + RabbitMQManager.SUFFIX_CONSUMER_TAG;
                    subscribe(channel, queueName, consumerTag, ctx, eventExecutor);
                    channels.add(channel);
                    // A channel is tracked only after basicConsume succeeded; a channel that fails
                    // midway is not closed by the cleanup loop.
                    activeChannels.add(channel);
                } catch (IOException e) {
                    LOGGER.error("Failed to set up consumer for queue '{}' on exchange '{}': {}", queueName, exchange, e.getMessage(), e);
                    throw e; // outer catch cleans up and shuts down the executor
                }
            }
        } catch (IOException | RuntimeException e) {
            // Close all channels already opened in this startup attempt so they don't leak.
            // The connection is also closed so the next retry starts from a clean state. Only this
            // attempt's channels are removed, leaving any entries from other calls untouched.
            releaseAttempt(channels, sharedManager, eventExecutor);
            throw e;
        }

        // All queue subscriptions are established on the broker — signal readiness
        // and update the HealthState instances of the contexts.
        ready = true;
        healthStates.forEach(hs -> { hs.setLive(true); hs.setReady(true); });
        LOGGER.info("EventConsumer is ready and consuming from {} queue(s)", channels.size());

        // Reactive reconnection: a fresh latch is created inside each startConsumer() call so
        // that the shutdown listener always signals the correct latch (no stale reference).
        // When the connection drops unexpectedly the latch is counted down and the exception
        // is re-thrown so startConsumerWithRetry() retries from scratch.
        CountDownLatch shutdownLatch = new CountDownLatch(1);
        AtomicReference<IOException> connectionFailure = new AtomicReference<>();

        // Registered after startup succeeded; a connection drop during subscription surfaces as an
        // IOException from the setup calls instead.
        sharedManager.getConnection().addShutdownListener(cause -> {
            // Closes done by the shutdown hook or cleanup are application-initiated and do not
            // count as a failure.
            if (!cause.isInitiatedByApplication()) {
                LOGGER.error("RabbitMQ connection lost unexpectedly — triggering reconnect: {}", cause.getReason());
                ready = false;
                healthStates.forEach(hs -> { hs.setReady(false); hs.setLive(false); });
                // Remove dead channels before a startup retry adds new ones
                activeChannels.removeAll(channels);
                connectionFailure.set(new IOException("RabbitMQ connection lost: " + cause.getReason()));
                shutdownLatch.countDown();
            }
        });

        // Shutdown Hook via thread object so it can be explicitly removed in the finally block.
        // The hook fires on JVM shutdown (e.g. SIGTERM) and closes channels and connection.
        Thread shutdownHook = new Thread(() -> {
            ready = false;
            healthStates.forEach(hs -> hs.setReady(false));
            LOGGER.info("Shutting down EventConsumer gracefully via Shutdown Hook");
            eventExecutor.shutdown();
            for (Channel channelToClose : channels) {
                try { channelToClose.close(); } catch (Exception ignored) {}
            }
            try { sharedManager.getConnection().close(); } catch (Exception ignored) {}
            shutdownLatch.countDown();
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        try {
            // Blocks the calling thread for the consumer's lifetime; it only returns after an
            // unexpected connection loss or JVM shutdown.
            shutdownLatch.await();
        } catch (InterruptedException e) {
            // The waiting thread was interrupted: release everything this call opened before leaving.
            ready = false;
            healthStates.forEach(hs -> hs.setReady(false));
            releaseAttempt(channels, sharedManager, eventExecutor);
            throw e;
        } finally {
            // Remove the ShutdownHook once the method is exiting, whatever the reason, so a
            // stale hook does not close a connection on a later JVM exit.
            // Runtime.getRuntime().removeShutdownHook throws IllegalStateException when the JVM
            // is already shutting down, which is suppressed because shutdown is already underway.
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
                // JVM is exiting — hook is already firing, no further action needed
            }
        }

        IOException failure = connectionFailure.get();
        // A null failure means the latch was released by the shutdown hook, so the method returns
        // normally.
        if (failure != null) {
            eventExecutor.shutdown();
            throw failure;
        }
    }

    /**
     * Closes the channels of one startup attempt and the shared connection, drops them from the
     * tracked channels and stops the attempt's executor.
     */
    private static void releaseAttempt(List<Channel> channels, RabbitMQManager sharedManager, ExecutorService eventExecutor) {
        for (Channel ch : channels) {
            try { ch.close(); } catch (Exception ignored) {}
        }
        try { sharedManager.getConnection().close(); } catch (Exception ignored) {}
        sharedConnectionRef = null;
        activeChannels.removeAll(channels);
        eventExecutor.shutdown();
    }

    /**
     * Subscribes a single {@link EventDeliveryConsumer} to the queue identified in
     * {@code context}; the consumer marks the context's
     * {@link HealthState} as not live if the channel is closed unexpectedly.
     */
    private static <T extends BaseEvent> void subscribe(Channel channel, String queueName, String consumerTag,
                                  EventConsumerStartupContext<T> context, ExecutorService eventExecutor) throws IOException {
        // autoAck is false: every delivery is acknowledged or rejected explicitly by the delivery
        // consumer.
        channel.basicConsume(queueName, false, consumerTag,
                new EventDeliveryConsumer<>(channel, context.getEventClass(), context.getEventHandler(),
                        eventExecutor, context.getHealthState()));
    }

    /** Resolves QoS: context value → env var → default. */
    private static int resolveQos(Integer contextQos) {
        if (contextQos != null) return contextQos;
        String env = System.getenv("RABBITMQ_QOS");
        // A blank variable counts as unset; a non-numeric one throws NumberFormatException.
        if (env != null && !env.isBlank()) return Integer.parseInt(env);
        LOGGER.warn("RABBITMQ_QOS not set — using default: {}", DEFAULT_QOS);
        return DEFAULT_QOS;
    }

    /** Resolves TTL: context value → env var → default. */
    private static long resolveTtl(Long contextTtl) {
        if (contextTtl != null) return contextTtl;
        String env = System.getenv("RABBITMQ_TTL");
        // A blank variable counts as unset; a non-numeric one throws NumberFormatException.
        if (env != null && !env.isBlank()) return Long.parseLong(env);
        LOGGER.warn("RABBITMQ_TTL not set — using default: {} ms", DEFAULT_TTL);
        return DEFAULT_TTL;
    }

    /**
     * Generic AMQP delivery consumer.
     *
     * <p>Events are submitted to the shared Virtual Thread executor (one per
     * {@link #startConsumer} call) so that channel threads are never blocked by handler
     * execution and multiple events can be processed concurrently across all subscribed
     * queues.</p>
     *
     * <p>A {@link ReentrantLock} guards every {@code basicAck} / {@code basicNack} call
     * because the {@link Channel} instance is shared by all the virtual threads that
     * complete the deliveries.</p>
     *
     * @param <T> Concrete event type extending {@link BaseEvent}.
     */
    private static class EventDeliveryConsumer<T extends BaseEvent> extends DefaultConsumer {

        private final Class<T> eventClass;
        private final Consumer<T> eventHandler;
        private final ExecutorService executor;
        private final HealthState healthState;
        private final ReentrantLock channelLock = new ReentrantLock();

        EventDeliveryConsumer(Channel channel, Class<T> eventClass, Consumer<T> eventHandler,
                              ExecutorService executor, HealthState healthState) {
            super(channel);
            this.eventClass = eventClass;
            this.eventHandler = eventHandler;
            this.executor = executor;
            this.healthState = healthState;
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            // Handlers run concurrently, so acknowledgements can reach the broker in a different
            // order from delivery.
            executor.submit(() -> {
                try {
                    T event = ObjectMapperWrapper.getReader().readValue(body, eventClass);
                    LOGGER.debug("Received event — source: '{}', timestamp: {}", event.getSource(), event.getTimestamp());
                    // The ack is sent only after the handler returns; a handler exception or a
                    // failed ack both lead to the NACK below.
                    eventHandler.accept(event);
                    channelLock.lock();
                    try { getChannel().basicAck(envelope.getDeliveryTag(), false); }
                    finally { channelLock.unlock(); }
                } catch (Exception e) {
                    LOGGER.error("Error processing event — NACK (no requeue): {}", e.getMessage(), e);
                    channelLock.lock();
                    // requeue is false, so a failing message is dropped, or dead-lettered if the
                    // queue has a dead-letter exchange.
                    try { getChannel().basicNack(envelope.getDeliveryTag(), false, false); }
                    catch (IOException nackEx) { LOGGER.error("Failed to NACK message", nackEx); }
                    finally { channelLock.unlock(); }
                }
            });
        }

        @Override
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
            // Only broker-side or network closes mark the health state; closes from the shutdown
            // hook or cleanup leave it alone.
            if (!sig.isInitiatedByApplication()) {
                LOGGER.error("RabbitMQ channel shut down unexpectedly: {}", sig.getReason());
                if (healthState != null) {
                    healthState.setLive(false);
                    healthState.setReady(false);
                }
            }
        }
    }
}
