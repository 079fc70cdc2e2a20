/*
 * Abstract Jackson-mapped base for the data structures: it holds the sections they share, namely
 * the type code, service and debug info, setup, and lists of messages, variables, actions and
 * buttons, and offers casts to the table and tree subclasses. Unknown JSON properties are ignored
 * on read and null fields are omitted on write.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TelbetixDataStructure {
	
	@JsonProperty("type")
	private String type;
	
	@JsonProperty("serviceInfo")
	private ServiceInfo serviceInfo;
	
	@JsonProperty("debugInfo")
	private DebugInfo debugInfo;
	
	@JsonProperty("setup")
	private TelbetixSetup setup;
	
	/**
	 * The list fields start as null rather than empty, so callers must check for null before
	 * iterating when the JSON had no such array.
	 */
	@JsonProperty("messages")
	private List<TelbetixMessage> messages;
	
	@JsonProperty("variables")
	private List<TelbetixVariable> variables;
	
	@JsonProperty("actions")
	private List<TelbetixAction> actions;

	@JsonProperty("buttons")
	private List<TelbetixDataNode> buttons;

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	public TelbetixSetup getSetup() {
		return setup;
	}

	public void setSetup(TelbetixSetup setup) {
		this.setup = setup;
	}

	public List<TelbetixMessage> getMessages() {
		return messages;
	}
	
	public void setMessages(List<TelbetixMessage> messages) {
		this.messages = messages;
	}

	public List<TelbetixVariable> getVariables() {
		return variables;
	}

	public void setVariables(List<TelbetixVariable> variables) {
		this.variables = variables;
	}

	public List<TelbetixAction> getActions() {
		return actions;
	}

	public void setActions(List<TelbetixAction> actions) {
		this.actions = actions;
	}

	public List<TelbetixDataNode> getButtons() {
		return buttons;
	}

	public void setButtons(List<TelbetixDataNode> buttons) {
		this.buttons = buttons;
	}

	/**
	 * Plain cast with no type check: it throws ClassCastException unless this instance is a
	 * TelbetixDataTable, so the caller must know the instance is a table beforehand.
	 */
	public TelbetixDataTable asTelbetixDataTable() {
		return (TelbetixDataTable) this;
	}
	
	/**
	 * This has the same unchecked cast as asTelbetixDataTable. It only succeeds on a TelbetixDataTree
	 * instance.
	 */
	public TelbetixDataTree asTelbetixDataTree() {
		return (TelbetixDataTree) this;
	}
}
