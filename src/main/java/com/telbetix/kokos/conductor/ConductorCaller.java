/*
 * Lazily created singleton that reads the conductor host and port from the environment variables
 * CONDUCTOR_HOST_IP and CONDUCTOR_HOST_PORT when it is first built, logs them, and exposes them as
 * strings. A value is null when its variable is not set.
 */
package com.telbetix.kokos.conductor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConductorCaller {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConductorCaller.class);
	private static ConductorCaller instance;

	private final String conductorHost;
	private final String conductorPort;

	private ConductorCaller() {
		this.conductorHost = System.getenv("CONDUCTOR_HOST_IP");
		this.conductorPort = System.getenv("CONDUCTOR_HOST_PORT");
		LOGGER.info("ConductorCaller initialized with Host: {} and Port: {}", this.conductorHost,
				this.conductorPort);
	}

	public static ConductorCaller getInstance() {
		if (instance == null) {

			// Built on the first call; later calls return the same values read at that time.
			instance = new ConductorCaller();
		}
		return instance;
	}

	public String getConductorHost() {
		return conductorHost;
	}
	public String getConductorPort() {
				return conductorPort;
			}
	
	
}
