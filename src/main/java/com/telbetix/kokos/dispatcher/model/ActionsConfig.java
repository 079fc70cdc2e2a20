package com.telbetix.kokos.dispatcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions of one environment, as read from its action-config.yaml.
 */
public class ActionsConfig {
	/**
	 * Starts empty, so a config without an actions key yields no actions.
	 */
	private List<Action> actions = new ArrayList<>();

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
}
