/*
 * Abstract serializable base holding the parts every data structure DTO shares: messages, actions,
 * setup and variables, each a plain field behind a getter and setter with no defaults. Subclasses
 * supply getType, which JSON-B writes as the "type" property.
 */
package com.telbetix.service.dto;

import java.io.Serializable;
import java.util.List;

import javax.json.bind.annotation.JsonbProperty;

abstract public class TelbetixDataStructureDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<TelbeTixMessageDTO> messages;
	private List<TelbeTixActionDTO> actions;
	private SetupDTO setup;
	private VariablesDTO variables;

	@JsonbProperty("type")
	abstract public String getType();

	public List<TelbeTixMessageDTO> getMessages() {
		return messages;
	}

	public void setMessages(List<TelbeTixMessageDTO> messages) {
		this.messages = messages;
	}

	public VariablesDTO getVariables() {
		return variables;
	}

	public void setVariables(VariablesDTO variables) {
		this.variables = variables;
	}

	public List<TelbeTixActionDTO> getActions() {
		return actions;
	}

	public void setActions(List<TelbeTixActionDTO> actions) {
		this.actions = actions;
	}

	public SetupDTO getSetup() {
		return setup;
	}

	public void setSetup(SetupDTO setup) {
		this.setup = setup;
	}

}
