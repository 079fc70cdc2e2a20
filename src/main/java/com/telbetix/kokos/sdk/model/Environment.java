/*
 * Runtime description of an environment: a develop flag, source libraries by name, data sources, a
 * registry, and RPGLE and authentication settings. The DTO constructor converts each library and
 * the registry. Both constructors start the data sources empty, and they are filled through
 * setDataSources or the returned map.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.dto.EnvironmentDTO;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Environment {

	public static final String STD_ENV_PROD = "standard";
	public static final String STD_ENV_TEST = "standard-test";
	public static final String STD_ENV_USER = "standard-user";
	public static final String SANDBOX_ENV = "sandbox";
	private boolean develop;
	/**
	 * LinkedHashMap keeps libraries in insertion order, which for the DTO constructor is the order
	 * the DTO's map gives.
	 */
	private LinkedHashMap<String, SourceLibrary> libraries;
	private Map<String, DataSource> dataSources;
	private Registry registry;

	public Environment () {
		this.develop = false;
		this.libraries = new LinkedHashMap<>();
		this.dataSources = new HashMap<>();
        this.registry = new Registry();
	}

	public Environment (EnvironmentDTO environmentDTO) {
		this.develop = environmentDTO.getDevelop();
		this.libraries = new LinkedHashMap<>();
		this.dataSources = new HashMap<>();
        // Each library DTO becomes a SourceLibrary, whose constructor turns the path string into a
        // Path.
        environmentDTO.getLibraries().forEach((k, v) -> libraries.put(k, new SourceLibrary(v)));
		this.registry = new Registry(environmentDTO.getRegistry());
	}

	public LinkedHashMap<String, SourceLibrary> getLibraries() {
		return libraries;
	}

	public void setLibraries(LinkedHashMap<String, SourceLibrary> libraries) {
		this.libraries = libraries;
	}

	public Map<String, DataSource> getDataSources() {
		return dataSources;
	}

	public void setDataSources(Map<String, DataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public boolean getDevelop() {
		return develop;
	}

	public void setDevelop(boolean develop) {
		this.develop = develop;
	}

	public Registry getRegistry() {
		return registry;
	}

	public void setRegistry(Registry registry) {
		this.registry = registry;
	}

	/**
	 * Both constructors leave these null, and only their setters fill them.
	 */
	private Rpgle rpgle;
	private EnvironmentAuthentication authentication;

	public Rpgle getRpgle() {
		return rpgle;
	}

	public void setRpgle(Rpgle rpgle) {
		this.rpgle = rpgle;
	}

	public EnvironmentAuthentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(EnvironmentAuthentication authentication) {
		this.authentication = authentication;
	}
}
