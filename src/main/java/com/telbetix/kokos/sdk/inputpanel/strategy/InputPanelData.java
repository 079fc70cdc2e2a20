/*
 * Carries the values of a panel's fields, keyed by string in insertion order. The map-taking
 * constructor and setFields store the given map itself, not a copy.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.LinkedHashMap;

public class InputPanelData
{
	private LinkedHashMap<String, InputPanelFieldData> fields = new LinkedHashMap<String, InputPanelFieldData>();
	
	public InputPanelData() {}
	
	public InputPanelData(LinkedHashMap<String, InputPanelFieldData>fields) {
		this.fields =fields;
	}

	public LinkedHashMap<String, InputPanelFieldData> getFields()
	{
		return this.fields;
	}

	public void setFields(LinkedHashMap<String, InputPanelFieldData> oavs)
	{
		this.fields = oavs;
	}
	
}
