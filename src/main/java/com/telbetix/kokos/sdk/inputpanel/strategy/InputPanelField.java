/*
 * Mutable holder for one input panel field's settings. The name is fixed at construction, and
 * everything else can be set afterwards: title, flags, shape, FUN, helper, object, value, decode,
 * options, icon and two ordered maps. Every member except name and the two maps starts null or
 * false, so visible, editable and mandatory stay off until set.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCellInputSettingsKeys;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Configuration of one input panel field: its column (name, title, visibility, helper) and how
 * its cell is drawn and edited. Built by InputPanelFieldBuilder.
 */
public class InputPanelField {

	private final String name;
	private String title;
	private boolean visible;
	private boolean editable;
	private boolean mandatory;
	private String shape;
	private String fun;
	private String helper;
	private TelbetixDataObj obj;
	private String value;
	private String decode;
	/**
	 * Starts null, not empty, and holds the list passed to the setter as given.
	 */
	private List<TelbetixDataCell> options;
	private String icon;
	/**
	 * Both maps start empty rather than null and keep insertion order. The getters return the live
	 * maps, so callers can add entries to them directly.
	 */
	private LinkedHashMap<String, Object> data = new LinkedHashMap<>();
	/**
	 * Keys are limited to TelbetixDataCellInputSettingsKeys, and each key holds at most one value.
	 */
	private LinkedHashMap<TelbetixDataCellInputSettingsKeys, Object> inputSettings = new LinkedHashMap<>();

	/**
	 * The name cannot change after construction, and nothing checks it for null or blank.
	 */
	public InputPanelField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public String getHelper() {
		return helper;
	}

	public void setHelper(String helper) {
		this.helper = helper;
	}

	public TelbetixDataObj getObj() {
		return obj;
	}

	public void setObj(TelbetixDataObj obj) {
		this.obj = obj;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDecode() {
		return decode;
	}

	public void setDecode(String decode) {
		this.decode = decode;
	}

	public List<TelbetixDataCell> getOptions() {
		return options;
	}

	public void setOptions(List<TelbetixDataCell> options) {
		this.options = options;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public LinkedHashMap<String, Object> getData() {
		return data;
	}

	/**
	 * Replaces the whole map. Passing null makes getData return null from then on.
	 */
	public void setData(LinkedHashMap<String, Object> data) {
		this.data = data;
	}

	public LinkedHashMap<TelbetixDataCellInputSettingsKeys, Object> getInputSettings() {
		return inputSettings;
	}

	public void setInputSettings(LinkedHashMap<TelbetixDataCellInputSettingsKeys, Object> inputSettings) {
		this.inputSettings = inputSettings;
	}
}
