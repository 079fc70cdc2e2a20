/*
 * Consumes JSON commands from a RabbitMQ queue named "CMD-" plus the sender id and passes each one
 * to the subclass's handleDelivery. The constructor connects through init with retries and
 * backoff, and execute then starts a manual-ack consumer on the channel that init opened. Each
 * delivery is parsed on the consumer thread, then run on its own virtual thread under the sender's
 * monitor, so one sender's handlers run one at a time. Before each handler runs,
 * senderConfiguration is reloaded for the command's environment; success acks the message and any
 * failure rejects it without requeue.
 */
package com.telbetix.kokos.sdk.events.sender;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.events.model.SenderConfig;
import com.telbetix.kokos.sdk.events.model.TelbetixCommand;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KokosSender implements AutoCloseable
{
	Logger logger = LoggerFactory.getLogger(KokosSender.class);

	private final ExecutorService commandHandlerExecutor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().factory());

	private SenderConfig senderConfiguration = new SenderConfig();

	private Connection connection;
	private Channel channel;

	/**
	 * Static, so every sender in the JVM shares them; an init that opens a new connection may
	 * overwrite them from RABBITMQ_QOS and RABBITMQ_TTL before they reach createChannelWithQueue.
	 */
	public static int rabbitmqQOS = 200;
	public static Long rabbitmqTTL = 30000L;

	public KokosSender(String id)
	{
		this.senderConfiguration.setId(id);
		int retry = 0;
		boolean initialized = this.init();
		// One attempt runs before the loop and each pass makes another, then sleeps 2^retry
		// seconds: attempts two to six are followed by waits of 2, 4, 8, 16 and 32 seconds, and if
		// all six fail the process exits with status -1.
		while (!initialized)
		{
			if (retry >= 5)
			{
				System.exit(-1);
			}
			initialized = this.init();
			retry++;
			try
			{
				Thread.sleep((long) (Math.pow(2, retry) * 1000));
			} catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns false instead of throwing on IOException or TimeoutException so the constructor can
	 * retry. A connection or channel already present is kept, so a retry builds only what is still
	 * null.
	 */
	public boolean init()
	{
		String senderId = this.senderConfiguration.getId();
		try
		{
			RabbitMQManager rabbitMQManager = new RabbitMQManager();
			rabbitMQManager.setConnection(this.connection);
			if (this.connection == null)
			{
				rabbitMQManager.generateConnection();
				this.connection = rabbitMQManager.getConnection();
				if (System.getenv("RABBITMQ_QOS") != null)
				{
					rabbitmqQOS = Integer.parseInt(System.getenv("RABBITMQ_QOS"));
				} else
				{
					logger.warn("Keeping default RABBITMQ_QOS: " + rabbitmqQOS);
				}
				if (System.getenv("RABBITMQ_TTL") != null)
				{
					rabbitmqTTL = Long.parseLong(System.getenv("RABBITMQ_TTL"));
				} else
				{
					logger.warn("Keeping default RABBITMQ_TTL: " + rabbitmqTTL);
				}
			}
			if (this.channel == null)
			{
				rabbitMQManager.createChannelWithQueue("telbetixCmdExchange", "CMD-" + senderId, rabbitmqTTL, rabbitmqQOS);
				this.channel = rabbitMQManager.getChannel();
			}
		} catch (IOException | TimeoutException e)
		{
			logger.warn("Rabbit connection not ready", e);
			return false;
		}
		return true;
	}

	/**
	 * Needs a prior successful init, or it throws. Auto-ack is off, so each delivery stays
	 * unacknowledged until a worker acks or rejects it; for id "billing" the queue is
	 * "CMD-billing" and the consumer tag "CMD-billing.tag".
	 */
	public void execute() throws IOException
	{
		String senderId = this.senderConfiguration.getId();
		String queueName = "CMD-" + senderId;
		if (this.channel != null)
		{
			EventSenderConsumer consumer = new EventSenderConsumer(this.channel, this);
			this.channel.basicConsume(queueName, false, queueName + ".tag", consumer);
		} else
		{
			throw (new RuntimeException("Channel equal to null for sender " + senderId));
		}
	}

	private class EventSenderConsumer extends DefaultConsumer
	{
		private final KokosSender kokosSender;

		public EventSenderConsumer(Channel channel, KokosSender kokosSender)
		{
			super(channel);
			this.kokosSender = kokosSender;
		}

		/**
		 * Called when a {@code basic.deliver} is received for this consumer.
		 *
		 * @param consumerTag the <i>consumer tag</i> associated with the consumer
		 * @param envelope    packaging data for the message
		 * @param properties  content header data for the message
		 * @param body        the message body (opaque, client-specific byte array)
		 * @throws IOException if the consumer encounters an I/O error while processing the message
		 * @see Envelope
		 */
		@Override
		public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException
		{
			// A body that cannot be parsed is rejected here on the consumer thread, without requeue.
			TelbetixCommand command;
			try
			{
				command = ObjectMapperWrapper.getReader().readValue(body, TelbetixCommand.class);
			} catch (Exception e)
			{
				logger.error("Failed to parse command", e);
				getChannel().basicReject(envelope.getDeliveryTag(), false);
				return;
			}
			// Submitting returns at once, so the consumer thread is free for the next delivery
			// while earlier ones wait for the lock or run.
			commandHandlerExecutor.submit(() ->
			{
				try
				{
					synchronized (KokosSender.this)
					{
						String environment = command.getEnvironment();
						try
						{
							// Replaces the shared configuration field from a worker thread; the lock
							// keeps each delivery's configuration in place until its handler returns.
							KokosSender.this.senderConfiguration = EventUtils.loadSenderConfigurations(senderConfiguration.getId(), environment);
						} catch (Exception e)
						{
							logger.error("Failed to load config: {}", senderConfiguration.getId(), e);
							getChannel().basicReject(envelope.getDeliveryTag(), false);
							return;
						}

						kokosSender.handleDelivery(command, consumerTag, envelope, properties);
						getChannel().basicAck(envelope.getDeliveryTag(), false);
					}
				} catch (Exception e)
				{
					// A failure in the subclass handler rejects the message without requeue.
					logger.error("Failed to send command", e);
					try
					{
						getChannel().basicReject(envelope.getDeliveryTag(), false);
					} catch (IOException ex)
					{
						logger.error("Failed to reject command", ex);
					}
				}
			});
		}
	}

	/**
	 * Runs on a worker virtual thread with the sender's monitor held and senderConfiguration
	 * already loaded for the command's environment. A normal return acks the message, and any
	 * exception rejects it without requeue.
	 */
	public abstract void handleDelivery(TelbetixCommand command, String consumerTag, Envelope envelope, AMQP.BasicProperties properties) throws IOException;

	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * init builds a connection or channel only when the field is null, so a value set here is
	 * reused by a later init call.
	 */
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public Channel getChannel()
	{
		return channel;
	}

	public void setChannel(Channel channel)
	{
		this.channel = channel;
	}

	public SenderConfig getSenderConfiguration()
	{
		return senderConfiguration;
	}

	public void setSenderConfiguration(SenderConfig senderConfiguration)
	{
		this.senderConfiguration = senderConfiguration;
	}

	/**
	 * Closes the channel before the connection that owns it; checked close failures are rethrown
	 * as RuntimeException.
	 */
	@Override
	public void close()
	{
		try
		{
			channel.close();
			connection.close();
		} catch (IOException | TimeoutException e)
		{
			throw new RuntimeException(e);
		}
	}
}
