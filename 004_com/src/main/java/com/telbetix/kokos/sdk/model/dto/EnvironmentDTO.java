/*
 * JSON form of an Environment: a develop flag, source libraries by name and a registry, with
 * unknown properties ignored on read. The no-argument constructor keeps the defaults for
 * deserialization, and the other one copies from an Environment.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.Environment;

import java.util.LinkedHashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentDTO {

	@JsonProperty("develop")
	private boolean develop = false;
	
	@JsonProperty("libraries")
	private LinkedHashMap<String, SourceLibraryDTO> libraries = new LinkedHashMap<String, SourceLibraryDTO>();
	
	@JsonProperty("registry")
	private RegistryDTO registry = new RegistryDTO();

	public EnvironmentDTO() {
		
	}
	
	public EnvironmentDTO(Environment env) {
		
		this.develop = env.getDevelop();
		// Each library is wrapped in a new SourceLibraryDTO and added in the Environment's
		// iteration order, which the LinkedHashMap keeps when written.
		env.getLibraries().forEach((k, v) -> {
			libraries.put(k, new SourceLibraryDTO(v));
		});
		this.registry = new RegistryDTO(env.getRegistry());
		
	}
	
	public boolean getDevelop() {
		return develop;
	}

	public void setDevelop(boolean develop) {
		this.develop = develop;
	}

	public LinkedHashMap<String, SourceLibraryDTO> getLibraries() {
		return libraries;
	}

	public void setLibraries(LinkedHashMap<String, SourceLibraryDTO> libraries) {
		this.libraries = libraries;
	}

	public RegistryDTO getRegistry() {
		return registry;
	}

	public void setRegistry(RegistryDTO registry) {
		this.registry = registry;
	}
	
	
}
