/*
 * JSON form of an ExecutionContext holding a user and an environment. The empty constructor leaves
 * empty DTOs in both fields instead of null, and the copying constructor replaces them with DTOs
 * built from the context's user and env.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.ExecutionContext;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionContextDTO {

	@JsonProperty("user")
	private KokosUserDTO user = new KokosUserDTO();
	
	@JsonProperty("env")
	private EnvironmentDTO env = new EnvironmentDTO();
	
	
	public ExecutionContextDTO() {
		
	}
	
	public ExecutionContextDTO(ExecutionContext context) {
		this.user = new KokosUserDTO(context.getUser());
		this.env = new EnvironmentDTO(context.getEnv());
	}


	public KokosUserDTO getUser() {
		return user;
	}

	public void setUser(KokosUserDTO user) {
		this.user = user;
	}

	public EnvironmentDTO getEnv() {
		return env;
	}

	public void setEnv(EnvironmentDTO env) {
		this.env = env;
	}

	
}
