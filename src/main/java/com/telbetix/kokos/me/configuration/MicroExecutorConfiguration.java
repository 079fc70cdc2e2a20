/*
 * Holds one process-wide map from service id to its configuration; Main stores MURUNT_01 settings
 * under that class's fully qualified name, so lookups must use the same key.
 */
package com.telbetix.kokos.me.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of service configurations.
 */
public class MicroExecutorConfiguration {

	private static MicroExecutorConfiguration instance = null;

	private final Map<String, IServiceConfiguration> services = new HashMap<>();

	private MicroExecutorConfiguration() {
	}

	public static MicroExecutorConfiguration getInstance() {
		if (instance == null) {
			instance = new MicroExecutorConfiguration();
		}
		return instance;
	}

	public void putService(String serviceId, IServiceConfiguration service) {
		// A second put with the same id replaces the earlier configuration; getService returns
		// null for an unknown id.
		services.put(serviceId, service);
	}

	public void removeService(String serviceId) {
		services.remove(serviceId);
	}
	
	public IServiceConfiguration getService(String serviceName) {
		return this.services.get(serviceName);
	}

}
