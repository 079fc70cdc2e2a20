/*
 * Bundles what a panel load returns: field values, field configuration and a list of actions. The
 * no-argument and single-argument constructors start data and configuration as empty objects,
 * while actions stays null unless given. The three-argument constructor and the setters store
 * whatever they receive, including null.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;

import java.util.List;

public class InputPanelLoadResponse
{
	private InputPanelData data = new InputPanelData();
	private InputPanelConfiguration configuration = new InputPanelConfiguration();
	private List<TelbetixAction> actions;
	
	/**
	 * Keeps the field initializers, so getData and getConfiguration return empty objects and
	 * getActions returns null.
	 */
	public InputPanelLoadResponse() {};
	public InputPanelLoadResponse(InputPanelData data) {
		this.data = data;
	}
	public InputPanelLoadResponse(InputPanelConfiguration configuration) {
		this.configuration = configuration;
	}
	public InputPanelLoadResponse(List<TelbetixAction> actions) {
		this.actions = actions;
	}
	public InputPanelLoadResponse(InputPanelData data,
								  InputPanelConfiguration configuration,
								  List<TelbetixAction> actions) {
		this.data = data;
		this.configuration = configuration;
		this.actions = actions;
	}

	public InputPanelData getData()
	{
		return data;
	}

	public void setData(InputPanelData data)
	{
		this.data = data;
	}

	public InputPanelConfiguration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(InputPanelConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public List<TelbetixAction> getActions()
	{
		return actions;
	}

	public void setActions(List<TelbetixAction> actions)
	{
		this.actions = actions;
	}
}
