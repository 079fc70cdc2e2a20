/*
 * Jackson target for one registry.yaml, holding handlers, services and rpgPrograms sections that
 * each start empty, so a missing section leaves an empty value instead of null.
 */
package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Unknown top-level keys are ignored instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistryYaml {

	@JsonProperty("handlers")
	private Map<String, HandlerYaml> handlers = new HashMap<>();

	/**
	 * A section written explicitly as null in the YAML replaces this default with null, which is
	 * why the loader null-checks each section.
	 */
	@JsonProperty("services")
	private ProgramRegistryYaml services = new ProgramRegistryYaml();
	
	@JsonProperty("rpgPrograms")
	private RpgProgramsRegistryYaml rpgPrograms = new RpgProgramsRegistryYaml();
	
	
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

	public RpgProgramsRegistryYaml getRpgPrograms() {
		return rpgPrograms;
	}

	public void setRpgPrograms(RpgProgramsRegistryYaml rpgPrograms) {
		this.rpgPrograms = rpgPrograms;
	}
}
