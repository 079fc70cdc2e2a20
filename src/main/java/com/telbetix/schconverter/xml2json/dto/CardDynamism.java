package com.telbetix.schconverter.xml2json.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A dynamism of a card component: on an event it runs a FUN, refreshes targets and sets variables.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CardDynamism {

	private String event;
	private String exec;
	/**
	 * targets and variables stay null unless set, and are then omitted from the JSON rather than
	 * written as empty lists.
	 */
	private List<String> targets;
	private List<CardVariable> variables;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}

	public List<String> getTargets() {
		return targets;
	}

	public void setTargets(List<String> targets) {
		this.targets = targets;
	}

	public List<CardVariable> getVariables() {
		return variables;
	}

	public void setVariables(List<CardVariable> variables) {
		this.variables = variables;
	}
}
