package com.telbetix.kokos.dispatcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON fields are skipped, so a request body carrying extra keys still binds; only "fun"
 * is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecuteFunRequestDTO {
	
	public ExecuteFunRequestDTO() {
		super();
	}

	@JsonProperty("fun")
	private String fun;

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}
}
