/*
 * Holds a panel's field definitions keyed by string, together with one layout object. Fields keep
 * insertion order, and getFields returns the live map that InputPanelConfigurationBuilder writes
 * into.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.LinkedHashMap;

public class InputPanelConfiguration
{
	/**
	 * Insertion-ordered. Putting an existing key replaces its value but keeps that key's first
	 * position.
	 */
	private LinkedHashMap<String, InputPanelField> fields = new LinkedHashMap<String, InputPanelField>();
	private InputPanelLayout layout;
	
	public InputPanelConfiguration(){}
	
	public LinkedHashMap<String, InputPanelField> getFields()
	{
		return this.fields;
	}
	
	public InputPanelField getCell(String key)
	{
		return this.fields.get(key);
	}
	
	// setters
	public void setFields(LinkedHashMap<String, InputPanelField> fields)
	{
		this.fields = fields;
	}
	
	public void addField(String key, InputPanelField cell)
	{
		this.fields.put(key, cell);
	}
	
	public void addFields(LinkedHashMap<String, InputPanelField> fields)
	{
		this.fields.putAll(fields);
	}
	
	public InputPanelLayout getLayout() {
		return layout;
	}

	public void setLayout(InputPanelLayout layout) {
		this.layout = layout;
	}
}
