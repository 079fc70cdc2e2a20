/*
 * Holds one entity's definition as a mutable bean that Jackson can fill from JSON and write back.
 * It carries the type, parameter, description and auth service, maps of data sources, oavs and
 * actions keyed by name, and the names of the id and description oav. Two fields are left out of
 * JSON, so code sets them through their setters: the path of the definition file and the
 * externalDefined flag.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.file.Path;
import java.util.LinkedHashMap;

/**
 * Properties in the JSON that have no matching field are dropped instead of making deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityDefinition {

	private String type;
	private String parameter;
	private String description;
	private String authService;

	@JsonIgnore private Path definitionFilePath;

	/**
	 * LinkedHashMap keeps insertion order, so iteration follows the order entries were added. The
	 * maps start empty rather than null, but their setters can replace them with any value.
	 */
	private LinkedHashMap<String, DataSourceDefinition> dataSources = new LinkedHashMap<String,DataSourceDefinition>();
	private LinkedHashMap<String, OavDefinition> oavs = new LinkedHashMap<String,OavDefinition>();
	private LinkedHashMap<String, ActionDefinition> actions = new LinkedHashMap<String,ActionDefinition>();

	/* Keys */
	private String idOav;
	private String descriptionOav;
	
	@JsonIgnore private boolean externalDefined;
	
	/**
	 * The no-arg constructor lets Jackson create the bean before it calls the setters.
	 */
	public EntityDefinition() {

	}

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Path getDefinitionFilePath() {
		return definitionFilePath;
	}

	public void setDefinitionFilePath(Path definitionFilePath) {
		this.definitionFilePath = definitionFilePath;
	}

	public LinkedHashMap<String, OavDefinition> getOavs() {
		return oavs;
	}

	public void setOavs(LinkedHashMap<String, OavDefinition> oavs) {
		this.oavs = oavs;
	}

	public String getIdOav() {
		return idOav;
	}

	public void setIdOav(String idOav) {
		this.idOav = idOav;
	}
	
	public String getDescriptionOav() {
		return descriptionOav;
	}

	public void setDescriptionOav(String descriptionOav) {
		this.descriptionOav = descriptionOav;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	
	public LinkedHashMap<String, ActionDefinition> getActions() {
		return actions;
	}
	
	public void setActions(LinkedHashMap<String, ActionDefinition> actions) {
		this.actions = actions;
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
}
