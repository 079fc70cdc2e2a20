/*
 * Fluent builder for one InputPanelField, identified by the id given to builder. Each call sets
 * one property on the field held by the builder and returns the builder, and build returns that
 * same field. A new field starts visible, editable and mandatory, so callers need invisible,
 * notEditable or optional only to opt out. Options accumulate across withOption and withOptions
 * calls, while withDataAttributes and withInputSettings hand a whole map to the field.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class InputPanelFieldBuilder {

	private final InputPanelField field;

	/**
	 * Defaults are set here, before any chained call, so later calls override them.
	 */
	private InputPanelFieldBuilder(String id){
		this.field = new InputPanelField(id);
		field.setVisible(true);
		field.setEditable(true);
		field.setMandatory(true);
	}

	public static InputPanelFieldBuilder builder(String id){
		return new InputPanelFieldBuilder(id);
	}

	public InputPanelFieldBuilder withTitle(String title){
		field.setTitle(title);
		return this;
	}

	public InputPanelFieldBuilder visible(){
		field.setVisible(true);
		return this;
	}

	public InputPanelFieldBuilder invisible(){
		field.setVisible(false);
		return this;
	}

	public InputPanelFieldBuilder editable(){
		field.setEditable(true);
		return this;
	}

	public InputPanelFieldBuilder notEditable(){
		field.setEditable(false);
		return this;
	}

	public InputPanelFieldBuilder mandatory(){
		field.setMandatory(true);
		return this;
	}

	public InputPanelFieldBuilder optional(){
		field.setMandatory(false);
		return this;
	}

	public InputPanelFieldBuilder withShape(String shape){
		field.setShape(shape);
		return this;
	}

	public InputPanelFieldBuilder withFun(String fun){
		field.setFun(fun);
		return this;
	}

	public InputPanelFieldBuilder withHelper(String helper){
		field.setHelper(helper);
		return this;
	}

	public InputPanelFieldBuilder withObj(TelbetixDataObj obj){
		field.setObj(obj);
		return this;
	}

	public InputPanelFieldBuilder withValue(String value){
		field.setValue(value);
		return this;
	}

	public InputPanelFieldBuilder withDecode(String decode){
		field.setDecode(decode);
		return this;
	}

	/**
	 * Creates the options list on first use, so the first call works whether or not the field
	 * already had a list. Each call appends; for example, two withOption calls give a list of two.
	 */
	public InputPanelFieldBuilder withOption(TelbetixDataCell option){
		if(field.getOptions()==null){
			field.setOptions(new ArrayList<>());
		}
		field.getOptions().add(option);
		return this;
	}

	/**
	 * Shares the lazy list creation with withOption, so mixing the two methods in any order keeps
	 * every option added.
	 */
	public InputPanelFieldBuilder withOptions(List<TelbetixDataCell> options){
		if(field.getOptions()==null){
			field.setOptions(new ArrayList<>());
		}
		field.getOptions().addAll(options);
		return this;
	}

	public InputPanelFieldBuilder withIcon(String icon){
		field.setIcon(icon);
		return this;
	}

	/**
	 * Puts one entry into the map returned by getData. Its order relative to withDataAttributes
	 * matters, since that method passes setData a whole map.
	 */
	public InputPanelFieldBuilder withDataAttribute(String key, Object value){
		field.getData().put(key, value);
		return this;
	}

	public InputPanelFieldBuilder withDataAttributes(LinkedHashMap<String, Object> values){
		field.setData(values);
		return this;
	}

	public InputPanelFieldBuilder withInputSettings(LinkedHashMap<TelbetixDataCellInputSettingsKeys, Object> settings){
		field.setInputSettings(settings);
		return this;
	}

	/**
	 * Puts one entry into the map returned by getInputSettings. Order against withInputSettings
	 * matters in the same way as for the data attributes.
	 */
	public InputPanelFieldBuilder withInputSettingsAttribute(TelbetixDataCellInputSettingsKeys key, Object value){
		field.getInputSettings().put(key, value);
		return this;
	}

	public InputPanelField build(){
		return field;
	}
}
