package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;

public class ExecutionContext {
	private KokosUser user;
	private Environment env;

	/**
	 * Empty user and environment, so the getters never return null until a setter puts null there.
	 */
	public ExecutionContext(){
		this.user = new KokosUser();
		this.env = new Environment();
	}
    
	/**
	 * The DTO's user and env are each converted, so neither may be null.
	 */
	public ExecutionContext(ExecutionContextDTO executionContextDTO){
		this.user = new KokosUser(executionContextDTO.getUser());
		this.env = new Environment(executionContextDTO.getEnv());
	}

	public KokosUser getUser() {
		return user;
	}

	public void setUser(KokosUser user) {
		this.user = user;
	}

	public Environment getEnv() {
		return env;
	}

	public void setEnv(Environment env) {
		this.env = env;
	}
}
