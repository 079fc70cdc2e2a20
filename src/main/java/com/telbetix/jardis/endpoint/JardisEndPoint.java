package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for endpoints. C is the configuration type, held final and returned as given.
 */
public abstract class JardisEndPoint<C extends JardisConfiguration> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JardisEndPoint.class);
	
	static {
		// Runs once, when the class loads. Branch, Revision and Version get fixed labels; any
		// other entry is logged under its own name.
		JardisUtils.dumpVersion((jardisVersionMetadata, s) -> {
			switch (jardisVersionMetadata) {
				case Branch:
					LOGGER.info("Branch: {}", s);
					break;
				case Revision:
					LOGGER.info("Revision: {}", s);
					break;
				case Version:
					LOGGER.info("Version: {}", s);
					break;
				default:
					LOGGER.info("{}: {}", jardisVersionMetadata, s);
			}
		});
	}
	
	protected final C configuration;
	
	public JardisEndPoint(C configuration) {
		this.configuration = configuration;
	}
	
    public C getConfiguration() {
		return configuration;
	}

	public abstract void start();
	
    public abstract void shutdown();
    

    /**
     * Dispatch a consumable message
     *
     * @param message the consumable message
     * @return true if the message was consumed otherwise false
     */
    public abstract boolean dispatchConsumableMessage(Message message);

    /**
     * Dispatch a broadcast message
     *
     * @param message the broadcast message
     */
    public abstract void dispatchBroadcastMessage(Message message);
}
