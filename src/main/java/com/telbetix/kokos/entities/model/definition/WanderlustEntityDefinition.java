/*
 * Extends the SDK entity definition with an auth service, insertion-ordered data sources and OAV
 * definitions, and two flags that Jackson skips: the definition file path and externalDefined.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WanderlustEntityDefinition extends EntityDefinition {

	private String authService;

	@JsonIgnore
	private Path definitionFilePath;

	/**
	 * A LinkedHashMap keeps data sources in the order they were added.
	 */
	private LinkedHashMap<String, DataSourceDefinition> dataSources = new LinkedHashMap<>();

	private Map<String, WanderlustEntityOavDefinition> wanderlustOavs = new LinkedHashMap<>();

	@JsonIgnore
	private boolean externalDefined;

	public WanderlustEntityDefinition() {

	}

	public Path getDefinitionFilePath() {
		return definitionFilePath;
	}

	public void setDefinitionFilePath(Path definitionFilePath) {
		this.definitionFilePath = definitionFilePath;
	}

	public LinkedHashMap<String, DataSourceDefinition> getDataSources() {
		return dataSources;
	}

	public void setDataSources(LinkedHashMap<String, DataSourceDefinition> dataSources) {
		this.dataSources = dataSources;
	}

	public boolean isExternalDefined() {
		return externalDefined;
	}

	public void setExternalDefined(boolean externalDefined) {
		this.externalDefined = externalDefined;
	}

	public String getAuthService() {
		return authService;
	}

	public void setAuthService(String authService) {
		this.authService = authService;
	}

	public Map<String, WanderlustEntityOavDefinition> getWanderlustOavs() {
		return wanderlustOavs;
	}

	/**
	 * Besides storing the map, each entry is added to the map returned by the inherited getOavs.
	 * Entries already in that map stay there, and later changes to the stored map are not copied
	 * over.
	 */
	public void setWanderlustOavs(Map<String, WanderlustEntityOavDefinition> wanderlustOavs) {
		this.wanderlustOavs = wanderlustOavs;
		super.getOavs().putAll(wanderlustOavs);
	}
}
