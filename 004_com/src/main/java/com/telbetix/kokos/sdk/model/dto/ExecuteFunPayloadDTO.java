/*
 * Request body that pairs a FunDTO with the ExecutionContextDTO to run it in, written as "fun" and
 * "context". With the empty constructor, both fields start null.
 */
package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecuteFunPayloadDTO {

	@JsonProperty("fun")
	private FunDTO fun;

	@JsonProperty("context")
	private ExecutionContextDTO context;

	public ExecuteFunPayloadDTO() {

	}

	public ExecuteFunPayloadDTO(FunDTO fun, ExecutionContextDTO context) {

		this.fun = fun;
		this.context = context;
	}
	
	public FunDTO getFun() {
		return fun;
	}

	public void setFun(FunDTO fun) {
		this.fun = fun;
	}

	public ExecutionContextDTO getContext() {
		return context;
	}

	public void setContext(ExecutionContextDTO context) {
		this.context = context;
	}

}
