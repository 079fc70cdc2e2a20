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
import com.telbetix.kokos.sdk.events.model.ObjectMapperWrapper;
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
 * RabbitMQ consumer that opens one channel per startup context over a single shared
 * connection and blocks the calling thread until shutdown or connection loss.
 *
 * <h3>Delivery</h3>
 * <ul>
 *   <li>Every queue is declared durable and bound to a durable topic exchange.</li>
 *   <li>Per-message TTL (default {@value #DEFAULT_TTL} ms).</li>
 *   <li>{@code x-queue-type: classic}.</li>
 *   <li>Messages are acked after successful handling; on failure they are nacked without requeue.</li>
 * </ul>
 *
 * <h3>Connection loss</h3>
 * <p>An unexpected connection drop makes {@link #startConsumer} throw an {@link IOException},
 * so that a {@link RetryPolicy} can start the consumer again.
 *
 * <h3>Environment variables</h3>
 * <ul>
 *   <li>{@code RABBITMQ_QOS} — consumer prefetch count (default {@value #DEFAULT_QOS})</li>
 *   <li>{@code RABBITMQ_TTL} — per-message TTL in ms (default {@value #DEFAULT_TTL})</li>
 * </ul>
 */
public class EventConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventConsumer.class);

    private static final int  DEFAULT_QOS = 200;
    /** 30 s. */
    private static final long DEFAULT_TTL = 30_000L;

    /** Set once consuming starts; cleared on shutdown or connection loss. */
    private static volatile boolean ready = false;

    private EventConsumer() {}

    /**
     * Returns {@code true} once all queues are bound and consuming.
     */
    public static boolean isReady() {
        return ready;
    }

    /**
     * Starts the durable consumer for a single context.
     *
     * @param context startup context holding the queue name and event handler
     */
    public static void startConsumer(EventConsumerStartupContext<?> context) throws IOException, TimeoutException, InterruptedException {
        startConsumer(new EventConsumerStartupContext<?>[]{context});
    }

    /**
     * Starts the durable consumer for a single context with the standard retry policy.
     *
     * @param context startup context holding the queue name and event handler
     */
    public static void startConsumerWithRetry(EventConsumerStartupContext<?> context) throws Exception {
        startConsumerWithRetry(RetryPolicy.standard(), context);
    }

    /**
     * Starts the durable consumer with the standard retry policy.
     *
     * @param contexts startup contexts holding the queue names and event handlers
     */
    public static void startConsumerWithRetry(EventConsumerStartupContext<?>... contexts) throws Exception {
        startConsumerWithRetry(RetryPolicy.standard(), contexts);
    }

    /**
     * Starts the durable consumer with an explicit retry policy.
     *
     * @param policy   when / how many times to retry before giving up
     * @param contexts startup contexts holding the queue names and event handlers
     */
    public static void startConsumerWithRetry(RetryPolicy policy,
                                            EventConsumerStartupContext<?>... contexts) throws Exception {
        Objects.requireNonNull(policy, "policy must not be null");
        policy.execute(() -> startConsumer(contexts));
    }

    /**
     * Starts the durable consumer.
     *
     * @param contexts startup contexts holding the queue names and event handlers
     */
    public static void startConsumer(EventConsumerStartupContext<?>... contexts) throws IOException, TimeoutException, InterruptedException {
        if (contexts == null || contexts.length == 0) {
            throw new IllegalArgumentException("At least one EventConsumerStartupContext must be provided");
        }
        for (EventConsumerStartupContext<?> ctx : contexts) {
            Objects.requireNonNull(ctx, "context must not be null");
            Objects.requireNonNull(ctx.getQueueName(),    "queueName must not be null");
            Objects.requireNonNull(ctx.getEventHandler(), "eventHandler must not be null");
            Objects.requireNonNull(ctx.getEventClass(),   "eventClass must not be null");
        }

        // Collect unique HealthState instances referenced by the contexts.
        // Null entries are skipped — callers without a health-updater are unaffected.
        final Set<HealthState> healthStates =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (EventConsumerStartupContext<?> ctx : contexts) {
            if (ctx.getHealthState() != null) {
                healthStates.add(ctx.getHealthState());
            }
        }

        // Generate one single connection
        final RabbitMQManager sharedManager = new RabbitMQManager();
        try {
            sharedManager.generateConnection();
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

        // Each delivery is processed on its own virtual thread, so handlers run concurrently up to
        // the prefetch limit and may finish out of delivery order.
        final ExecutorService eventExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("event-consumer-", 0).factory());

        // Track every channel we open so we can close exactly those on shutdown.
        final List<Channel> channels = new ArrayList<>();
        try {
            for (EventConsumerStartupContext<?> ctx : contexts) {

                final String queueName  = ctx.getQueueName();
                final String exchange   = ctx.getExchange();
                final int    qos        = resolveQos(ctx.getQos());
                final long   ttl        = resolveTtl(ctx.getTtl());

                LOGGER.info("Subscribing — exchange: '{}', queue: '{}'", exchange, queueName);

                // ── Open a dedicated channel (multiplexed over the shared connection) ──
                try {
                    final Channel channel = sharedManager.getConnection().createChannel();
                    
                    // Durable topic exchange
                    channel.exchangeDeclare(exchange, "topic", true);

                    // durable + TTL: message survives broker restart and expires after the TTL.
                    final Map<String, Object> args = new HashMap<>();
                    args.put("x-message-ttl", ttl);
                    args.put("x-queue-type", "classic");
                    // Extra arguments are applied last and can override the TTL and queue type set
                    // above.
                    args.putAll(ctx.getExtraQueueArgs());
                    // Redeclaring an existing queue with different arguments fails with an
                    // IOException, which aborts startup through the cleanup path below.
                    channel.queueDeclare(queueName, true, false, false, args);

                    // Bind queue to all routing keys declared in context before consuming.
                    final List<String> bindings = ctx.getRoutingKeys();
                    for(String routingKey : bindings) {
                        channel.queueBind(queueName, exchange, routingKey);
                        LOGGER.info("Bound queue '{}' to routing key '{}' on exchange '{}'", queueName, routingKey, exchange);
                    }

                    // Qos must be set before basicConsume to bound unacked deliveries from the
                    // first message; with qos 200, at most 200 messages per channel are in flight
                    // across the executor threads.
                    channel.basicQos(qos);

                    // The tag comes from the queue name, so two contexts sharing a queue name get
                    // the same tag on different channels.
                    final String consumerTag = queueName + ".tag";
                    subscribe(channel, queueName, consumerTag, ctx, eventExecutor);
                    // The channel is recorded only after subscribe succeeds; a channel whose setup
                    // fails partway is not in the list and is not closed by the cleanup below.
                    channels.add(channel);
                    activeChannels.add(channel);
                } catch (IOException e) {
                    LOGGER.error("Failed to set up consumer for queue '{}' on exchange '{}': {}", queueName, exchange, e.getMessage(), e);
                    throw e; // abort before ready is set
                }
            }
        } catch (IOException | RuntimeException e) {
            // Clean up any successfully opened channels and the connection before propagating.
            // The whole shared connection is closed, so channels opened for earlier contexts are
            // torn down too and no partial consumer keeps running.
            releaseAttempt(channels, sharedManager, eventExecutor);
            throw e;
        }

        // ── Mark ready, update health, and block the calling thread ──────────
        ready = true;
        // Health flags are raised only after every context has subscribed, so a failure on any
        // queue leaves them unchanged.
        healthStates.forEach(hs -> { hs.setLive(true); hs.setReady(true); });
        LOGGER.info("EventConsumer is ready and consuming from {} queue(s)", channels.size());

        final CountDownLatch shutdownLatch = new CountDownLatch(1);
        final AtomicReference<IOException> connectionFailure = new AtomicReference<>();

        // --- Shutdown Listener (Handles External Drops without killing the app) ---
        sharedManager.getConnection().addShutdownListener(cause -> {
            // Only drops the application did not start count as failures; the shutdown hook closes
            // the connection itself, so that path releases the latch without recording an error
            // and startConsumer returns normally.
            if (!cause.isInitiatedByApplication()) {
                LOGGER.error("RabbitMQ connection lost unexpectedly — triggering reconnect: {}", cause.getReason());
                ready = false;
                healthStates.forEach(hs -> { hs.setReady(false); hs.setLive(false); });
                activeChannels.removeAll(channels);

                // Record the failure so startConsumer can throw it after the latch
                connectionFailure.set(new IOException("RabbitMQ connection lost: " + cause.getReason()));

                // Wake up the main thread. The `finally` block will automatically remove the hook.
                shutdownLatch.countDown();
            }
        });

        // --- Shutdown Hook (Handles OS SIGTERM / Java SIGINT) ---
        final Thread shutdownHook = new Thread(() -> {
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

        // --- Block and wait for either Shutdown Event ---
        try {
            shutdownLatch.await(); 
        } catch (InterruptedException e) {
            // The waiting thread was interrupted: release everything this call opened before leaving.
            ready = false;
            healthStates.forEach(hs -> hs.setReady(false));
            releaseAttempt(channels, sharedManager, eventExecutor);
            throw e;
        } finally {
            // --- Hook Lifecycle Management ---
            // This guarantees the hook is destroyed whether the latch hit due to an
            // exception (connection drop) or a normal graceful shutdown.
            try {
                // Removing the hook stops each retry attempt from leaving another hook behind that
                // would close a connection that is already gone.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (java.lang.IllegalStateException ignored) {
                // The JVM is currently shutting down naturally. This is safe to ignore.
            }
        }

        // If our listener caught an unexpected drop, pass it up to the application layer
        final IOException failure = connectionFailure.get();
        if (failure != null) {
            // The executor stops taking new work before the failure is rethrown, so a retry starts
            // with a new executor and a new connection.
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

    // ── Consumer subscription helper (called inside the shared-connection scope) ───────────────

    /**
     * Subscribes a {@link EventDeliveryConsumer} to the queue.
     *
     * @param channel      the open channel to subscribe on
     * @param queueName    target queue name
     * @param consumerTag  consumer tag for this subscription
     * @param context      carries the event class and handler
     * @param eventExecutor shared executor for dispatching message processing
     */
    private static <T extends BaseEvent> void subscribe(Channel channel, String queueName, String consumerTag,
            EventConsumerStartupContext<T> context, ExecutorService eventExecutor) throws IOException {
        channel.basicConsume(
                queueName,
                false,   // manual ACK — never lose a message silently
                consumerTag,
                new EventDeliveryConsumer<>(
                        channel,
                        context.getEventClass(),
                        context.getEventHandler(),
                        eventExecutor,
                        context.getHealthState()));
    }

    // ── Shared-connection store and live checker ──────────────────────────────

    /** One reference per open channel created by the shared connection. */
    private static final List<Channel> activeChannels = new CopyOnWriteArrayList<>();

    /** Cached reference to the shared {@link Connection} opened by {@link RabbitMQManager}. */
    private static volatile Connection sharedConnectionRef;

    /**
     * Returns {@code true} if the shared connection is open and every registered channel is open.
     * Returns {@code true} trivially while the consumer is not ready.
     */
    public static boolean isLive() {
        // Before startup and after any shutdown this reports live, so a liveness probe does not
        // kill the process while it is connecting or retrying.
        if (!ready) return true;     // not yet started — be lenient

        final Connection conn = sharedConnectionRef;
        if (conn == null || !conn.isOpen()) return false;

        for (Channel ch : activeChannels) {
            if (!ch.isOpen()) return false;
        }
        return true;
    }

    // ── Configuration resolvers ───────────────────────────────────────────────

    private static int resolveQos(Integer contextQos) {
        // A context value wins over the environment; a non-numeric RABBITMQ_QOS throws
        // NumberFormatException before any channel is opened.
        if (contextQos != null) return contextQos;
        final String env = System.getenv("RABBITMQ_QOS");
        if (env != null && !env.isBlank()) return Integer.parseInt(env);
        LOGGER.warn("RABBITMQ_QOS not set — using default: {}", DEFAULT_QOS);
        return DEFAULT_QOS;
    }

    private static long resolveTtl(Long contextTtl) {
        // Same precedence as qos; the value goes straight into x-message-ttl, so a value the
        // broker rejects fails queue declaration.
        if (contextTtl != null) return contextTtl;
        final String env = System.getenv("RABBITMQ_TTL");
        if (env != null && !env.isBlank()) return Long.parseLong(env);
        LOGGER.warn("RABBITMQ_TTL not set — using default: {} ms", DEFAULT_TTL);
        return DEFAULT_TTL;
    }

    // ── Internal delivery consumer ────────────────────────────────────────────

    private static class EventDeliveryConsumer<T extends BaseEvent> extends DefaultConsumer {

        private final Class<T>              eventClass;
        private final Consumer<T>           eventHandler;
        private final ExecutorService       executor;
        private final HealthState           healthState;

        /**
         * Serialises all channel-write operations (ACK / NACK) issued from executor threads.
         */
        private final ReentrantLock channelLock = new ReentrantLock();

        EventDeliveryConsumer(Channel channel, Class<T> eventClass, Consumer<T> eventHandler,
                              ExecutorService executor, HealthState healthState) {
            super(channel);
            this.eventClass    = eventClass;
            this.eventHandler  = eventHandler;
            this.executor      = executor;
            this.healthState   = healthState;
        }

        @Override
        public void handleDelivery(String consumerTag,
                                   Envelope envelope,
                                   AMQP.BasicProperties properties,
                                   byte[] body) {
            executor.submit(() -> {
                try {
                    // Parsing happens inside the try, so a body that cannot be read as eventClass
                    // is nacked without requeue just like a handler failure.
                    T event = ObjectMapperWrapper.getReader().readValue(body, eventClass);
                    LOGGER.debug("Received event — source: '{}', timestamp: {}",
                            event.getSource(), event.getTimestamp());
                    eventHandler.accept(event);

                    // Acks and nacks come from many executor threads while the channel is shared,
                    // so every channel write goes through this one lock.
                    channelLock.lock();
                    try {
                        getChannel().basicAck(envelope.getDeliveryTag(), false);
                    } finally {
                        channelLock.unlock();
                    }
                } catch (Exception e) {
                    LOGGER.error("Error processing event — NACK (no requeue): {}",
                            e.getMessage(), e);

                    channelLock.lock();
                    try {
                        // Requeue is false, so a failed message is dropped or dead-lettered by the
                        // broker rather than redelivered in a loop.
                        getChannel().basicNack(envelope.getDeliveryTag(), false, false);
                    } catch (IOException nackEx) {
                        LOGGER.error("Failed to NACK message", nackEx);
                    } finally {
                        channelLock.unlock();
                    }
                }
            });
        }

        /** RabbitMQ channel-level shutdown signal — update health flags if the channel dies. */
        @Override
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
            // Channels closed by the shutdown hook or cleanup are application-initiated and leave
            // the health flags alone.
            if (!sig.isInitiatedByApplication()) {
                LOGGER.error("RabbitMQ channel shut down unexpectedly: {}",
                        sig.getReason());
                if (healthState != null) {
                    healthState.setLive(false);
                    healthState.setReady(false);
                }
            }
        }
    }
}
