/*
 * Adds a services section, bound to the "services" JSON property, to the base RPGLE micro-executor
 * configuration; it starts as an empty ServicesConfiguration, so getServices is non-null unless
 * explicitly set to null.
 */
package com.telbetix.kokos.me.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.rpgle.configuration.MicroExecutorRpgleConfiguration;

/**
 * Extends the base configuration to add {@link ServicesConfiguration}.
 */
public class Configuration extends MicroExecutorRpgleConfiguration {

	@JsonProperty("services")
	private ServicesConfiguration services = new ServicesConfiguration();

	public ServicesConfiguration getServices() {
		return services;
	}

	public void setServices(ServicesConfiguration services) {
		this.services = services;
	}

}
