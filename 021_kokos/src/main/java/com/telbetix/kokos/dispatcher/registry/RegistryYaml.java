/*
 * Jackson binding target for one registry.yaml: a handler map and a services section, with unknown
 * keys ignored.
 */
package com.telbetix.kokos.dispatcher.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistryYaml {
	/**
	 * Starts non-null so the manager's merge target can be filled directly; a parsed file may
	 * still set null, which the manager checks.
	 */
	@JsonProperty("handlers")
	private Map<String, HandlerYaml> handlers = new HashMap<>();
	@JsonProperty("services")
	private ProgramRegistryYaml services = new ProgramRegistryYaml();

	public Map<String, HandlerYaml> getHandlers() {
		return handlers;
	}

	public void setHandlers(Map<String, HandlerYaml> handlers) {
		this.handlers = handlers;
	}

	public ProgramRegistryYaml getServices() {
		return services;
	}

	public void setServices(ProgramRegistryYaml services) {
		this.services = services;
	}
}
