/*
 * A mutable bean built with no arguments and filled through one setter per property; SdkToolDTO
 * holds a list of these, and each one holds its own list of SdkToolMethodParamDTO.
 */
package com.telbetix.kokos.sdk.tools.processor;

import java.util.List;

/**
 * One {@code @SdkToolMethod} of a tool: its name, description, return type and parameters.
 */
public class SdkToolMethodDTO {
	private String name;
	private String description;
	private String returns;
	/**
	 * Null until setParams is called; the setter keeps the given list reference, so later changes
	 * to that list show here.
	 */
	private List<SdkToolMethodParamDTO> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReturns() {
		return returns;
	}

	public void setReturns(String returns) {
		this.returns = returns;
	}

	public List<SdkToolMethodParamDTO> getParams() {
		return params;
	}

	public void setParams(List<SdkToolMethodParamDTO> params) {
		this.params = params;
	}
}
