package com.telbetix.kokos.sdk.events.producer;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.RetryPolicy;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton event producer with connection lifecycle management.
 *
 * <p>Maintains a single shared RabbitMQ connection with a pool of channels for
 * concurrent publishing. Channels are reused across multiple publish calls to
 * reduce per-operation overhead — borrowed from a {@link ConcurrentLinkedQueue}
 * and returned after use. The connection is re-established on publish when it
 * is closed, and the channel pool is cleared at that point.
 *
 * <p>Publishing is concurrent and lock-free on the hot path. The connection
 * lock is only acquired when the connection needs re-establishment.
 *
 * <h3>Usage example</h3>
 * <pre>{@code
 * EventProducer producer = EventProducer.getInstance();
 * producer.publish("telbetixCmdExchange", "CMD-MyProgram", myEvent);
 *
 * // With priority routing:
 * producer.publish("telbetixCmdExchange", "DEAD.CMD-MyProgram", myEvent,
 *     EventProducer.propertiesFor(QueueProfile.DLQ_ENABLED, 7));
 * }</pre>
 */
public class EventProducer
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EventProducer.class.getName());

	/** Single instance with double-checked locking */
	private static volatile EventProducer instance;
	private static final Object INSTANCE_LOCK = new Object();

	/** Shared connection across all producers - one per application */
	private static final Object CONNECTION_LOCK = new Object();
	private static volatile Connection sharedConnection;

	/** Shared channel pool across all publishers - reused for efficiency */
	private static final ConcurrentLinkedQueue<Channel> CHANNEL_POOL = new ConcurrentLinkedQueue<>();

	/** Maximum number of pooled channels to prevent unbounded growth */
	private static final int MAX_POOL_SIZE = 20;

	/**
	 * Private constructor that establishes the shared connection.
	 *
	 * @throws IOException      if the connection cannot be established
	 * @throws TimeoutException if the connection times out
	 */
	private EventProducer() throws IOException, TimeoutException {
		ensureConnection();
	}

	/**
	 * Gets the singleton instance using double-checked locking.
	 *
	 * @return the singleton EventProducer
	 * @throws IOException if the first instance cannot be created
	 * @throws TimeoutException if the first instance creation times out
	 */
	public static EventProducer getInstance() throws IOException, TimeoutException {
		// Read the volatile field once into a local, so the fast path costs one volatile read and
		// returns the same reference it tested.
		EventProducer localRef = instance;
		if (localRef == null) {
			synchronized (INSTANCE_LOCK) {
				// Re-read under the lock: another thread may have created the instance between the
				// first check and acquiring the lock.
				localRef = instance;
				if (localRef == null) {
					// The constructor opens the connection, so a failure here throws before the
					// field is set and the next caller tries again.
					instance = localRef = new EventProducer();
					// The hook is registered only once, by the thread that created the instance; a
					// later re-creation after shutdown registers another hook.
					Runtime.getRuntime().addShutdownHook(new Thread(localRef::shutdown));
				}
			}
		}
		return localRef;
	}

	/**
	 * Gets the singleton instance with retry on failure using {@link RetryPolicy#standard()}.
	 *
	 * <p>Use this method during application bootstrap where a transient RabbitMQ
	 * unavailability should not crash the process.
	 *
	 * @return the singleton EventProducer instance
	 * @throws Exception if all retry attempts fail
	 */
	public static EventProducer getInstanceWithRetry() throws Exception {
		return getInstanceWithRetry(RetryPolicy.standard());
	}

	/**
	 * Gets the singleton instance with a custom retry policy.
	 *
	 * @param policy retry configuration
	 * @return the singleton EventProducer instance
	 * @throws Exception if all retry attempts fail
	 */
	public static EventProducer getInstanceWithRetry(RetryPolicy policy) throws Exception {
		// Each attempt goes through getInstance, so an attempt made after another thread succeeded
		// returns the existing instance at once.
		return policy.execute(EventProducer::getInstance);
	}

	/**
	 * Ensures the shared connection is established and open.
	 *
	 * <p>Uses double-checked locking to ensure only one connection is created.
	 * If the existing connection is closed, a new one is established automatically.
	 *
	 * @throws IOException if the connection cannot be established
	 * @throws TimeoutException if the connection times out
	 */
	private static void ensureConnection() throws IOException, TimeoutException {
		// Lock-free fast path: a healthy connection needs no locking, which keeps publish cheap.
		if (sharedConnection != null && sharedConnection.isOpen()) {
			return;
		}

		synchronized (CONNECTION_LOCK) {
			// Re-checked under CONNECTION_LOCK so that threads racing on a closed connection open
			// only one replacement.
			if (sharedConnection != null && sharedConnection.isOpen()) {
				return;
			}

			// Clear stale channels pool before reconnecting
			CHANNEL_POOL.clear();

			RabbitMQManager rm = new RabbitMQManager();
			try {
				rm.generateConnection();
				// The field is assigned only after generateConnection returns, so on failure it
				// keeps its old closed or null value and the next call tries again.
				sharedConnection = rm.getConnection();
				LOGGER.info("RabbitMQ shared connection established successfully");
			} catch (IOException e) {
				// The broker data source is logged to show which configured endpoint failed; the
				// exception is rethrown unchanged.
				LOGGER.error("Failed to establish RabbitMQ connection: {}",
						DataSourceConfigurationManager.getStandardMessageBrokerDataSource(), e);
				throw e;
			} catch (TimeoutException e) {
				LOGGER.error("RabbitMQ connection timed out. Broker unreachable or overloaded.", e);
				throw e;
			}
		}
	}

	/**
	 * Borrows a channel from the pool, creating a new one if needed.
	 *
	 * @return a channel ready for publishing
	 * @throws IOException if the channel cannot be created
	 */
	private Channel borrowChannel() throws IOException {
		// Read once into a local so the check and createChannel use the same connection even if
		// another thread replaces the field.
		Connection conn = sharedConnection;
		if (conn == null || !conn.isOpen()) {
			throw new IOException("RabbitMQ shared connection is not available");
		}

		// Try pool first
		Channel channel;
		// Closed channels taken from the pool are dropped rather than returned, and polling goes
		// on until an open one is found or the pool is empty.
		while ((channel = CHANNEL_POOL.poll()) != null) {
			if (channel.isOpen()) {
				return channel;
			}
		}
		// An empty pool is not an error: a new channel is opened, and returnChannel later decides
		// whether it is kept.
		return conn.createChannel();
	}

	/**
	 * Returns a channel to the pool for reuse, respecting the maximum pool size.
	 *
	 * <p>If the pool has reached {@link #MAX_POOL_SIZE}, the channel is closed
	 * instead of returned.
	 *
	 * @param channel the channel to return
	 */
	private void returnChannel(Channel channel) {
		if (channel != null && channel.isOpen()) {
			// The size check and the offer are not atomic, so concurrent returns can push the pool
			// slightly above MAX_POOL_SIZE.
			if (CHANNEL_POOL.size() < MAX_POOL_SIZE) {
				CHANNEL_POOL.offer(channel);
			} else {
				closeChannelSilently(channel);
			}
		}
	}

	/**
	 * Publishes an event to RabbitMQ without explicit message properties.
	 *
	 * <p>Uses the shared connection and a pooled channel for efficiency.
	 * No delivery mode or priority is set.
	 *
	 * @param exchange   target exchange (e.g. {@code "telbetixCmdExchange"})
	 * @param routingKey target routing key (e.g. {@code "CMD-MyProgram"})
	 * @param o          object to serialize as JSON and publish
	 * @throws IOException if the publish fails
	 */
	public void publish(String exchange, String routingKey, Object o) throws IOException {
		// The cast picks the properties overload, since a bare null would be ambiguous.
		publish(exchange, routingKey, o, (AMQP.BasicProperties) null);
	}

	/**
	 * Publishes an event to RabbitMQ with explicit properties (e.g. priority, TTL).
	 *
	 * @param exchange   target exchange
	 * @param routingKey target routing key
	 * @param o          object to serialize as JSON and publish
	 * @param props      custom AMQP basic properties, or {@code null} for defaults
	 * @throws IOException if the publish fails
	 */
	public void publish(String exchange, String routingKey, Object o, AMQP.BasicProperties props) throws IOException {
		// Ensure connection is healthy before publishing
		if (sharedConnection == null || !sharedConnection.isOpen()) {
			// A TimeoutException is wrapped so publish only ever throws IOException.
			try {
				ensureConnection();
			} catch (TimeoutException e) {
				throw new IOException("RabbitMQ shared connection timed out while reconnecting", e);
			}
		}

		// Serialization happens before a channel is borrowed, so a serialization failure never
		// holds a pooled channel.
		byte[] jsonBytes = ObjectMapperWrapper.getWriter().writeValueAsBytes(o);
		Channel channel = null;
		try {
			channel = borrowChannel();

			// Declare the exchange as DURABLE - safe to call multiple times with same params.
			channel.exchangeDeclare(exchange, "topic", true);

			channel.basicPublish(exchange, routingKey, props, jsonBytes);
			LOGGER.debug("Event published to exchange='{}', routingKey='{}', priority={}", exchange, routingKey,
					props != null ? props.getPriority() : "default");
		} catch (IOException e) {
			LOGGER.error("Failed to publish event to RabbitMQ (exchange='{}', routingKey='{}'): {}", exchange, routingKey, e.getMessage(), e);
			// If the channel is broken, don't return it to the pool
			if (channel != null && !channel.isOpen()) {
				// Clearing the local stops the finally block from returning a broken channel; an
				// open channel is still returned even after an error.
				channel = null;
			}
			throw e;
		} finally {
			if (channel != null) {
				returnChannel(channel);
			}
		}
	}

	/**
	 * Creates message properties for a given queue profile.
	 *
	 * <p>HIGH_PRIORITY gives persistent delivery with priority 9, BULK gives
	 * transient delivery, STANDARD and DLQ_ENABLED give persistent delivery
	 * without a priority.
	 * For explicit priority, use {@link #propertiesFor(RabbitMQManager.QueueProfile, int)} or pass
	 * your own {@link AMQP.BasicProperties} to {@link #publish(String, String, Object, AMQP.BasicProperties)}.
	 *
	 * <p>Examples:
	 * <pre>{@code
	 * producer.publish(exchange, key, event, EventProducer.propertiesFor(QueueProfile.STANDARD));
	 *
	 * producer.publish(dlx, "DEAD.CMD", failedEvent, EventProducer.propertiesFor(QueueProfile.DLQ_ENABLED));
	 * }</pre>
	 *
	 * @param profile the queue profile (used to select delivery mode semantics)
	 * @return properties for the profile
	 */
	public static AMQP.BasicProperties propertiesFor(RabbitMQManager.QueueProfile profile) {
		// The switch covers every constant with no default, so adding a profile constant makes
		// this a compile error until it is handled.
		return switch (profile) {
			case HIGH_PRIORITY -> new AMQP.BasicProperties.Builder()
					.deliveryMode(2) // persistent
					.priority(9)	 // maximum priority (0-9)
					.build();
			case BULK -> new AMQP.BasicProperties.Builder()
					.deliveryMode(1) // transient - lost on restart
					.build();
			case STANDARD, DLQ_ENABLED -> new AMQP.BasicProperties.Builder()
					.deliveryMode(2) // persistent
					.build();
		};
	}

	/**
	 * Creates message properties for a given queue profile with an explicit priority.
	 *
	 * <p>Use this when you need a priority value that differs from the profile
	 * default, e.g. boosting a STANDARD command to priority 7, or
	 * sending a low-value DLQ event at priority 0.
	 *
	 * @param profile  the queue profile (controls delivery mode)
	 * @param priority AMQP priority value (0-9)
	 * @return properties with the explicit priority set
	 */
	public static AMQP.BasicProperties propertiesFor(RabbitMQManager.QueueProfile profile, int priority) {
		AMQP.BasicProperties base = propertiesFor(profile);
		// Copies the profile's properties and overrides only the priority, keeping the delivery
		// mode; for example HIGH_PRIORITY with 7 gives persistent delivery at priority 7.
		return base.builder().priority(priority).build();
	}

	/**
	 * Closes a channel, logging a warning instead of throwing on failure.
	 *
	 * @param channel the channel to close
	 */
	private void closeChannelSilently(Channel channel) {
		try {
			if (channel != null && channel.isOpen()) {
				channel.close();
			}
		} catch (Exception e) {
			// Best-effort cleanup
			LOGGER.warn("Error closing popped extra channel: {}", e.getMessage());
		}
	}

	/**
	 * Shuts down the producer by closing all pooled channels and the shared connection.
	 *
	 * <p>Should be called during application shutdown for clean resource release.
	 */
	public void shutdown() {
		// Holding CONNECTION_LOCK stops ensureConnection from opening a new connection while this
		// one is closing. INSTANCE_LOCK is taken first, as getInstance takes them, so the two
		// cannot deadlock.
		synchronized (INSTANCE_LOCK) {
		synchronized (CONNECTION_LOCK) {
			// Close all pooled channels
			Channel channel;
			while ((channel = CHANNEL_POOL.poll()) != null) {
				closeChannelSilently(channel);
			}

			// Close shared connection
			try {
				if (sharedConnection != null && sharedConnection.isOpen()) {
					sharedConnection.close();
					LOGGER.info("RabbitMQ shared connection closed cleanly via shutdown hook");
				}
			} catch (Exception e) {
				LOGGER.warn("Error closing RabbitMQ connection during shutdown", e);
			}
			// Set to null even if close failed, so the next publish or getInstance opens a fresh
			// connection.
			sharedConnection = null;

			// Reset singleton instance so it can be re-created if needed
			synchronized (INSTANCE_LOCK) {
				instance = null;
			}
		}
		}
	}
}
