package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The parameters of a configuration request.
 */
public class ConfigurationParams {

	/**
	 * The JSON key is items. The array is null when absent.
	 */
	@SerializedName("items")
	private ConfigurationItem[] items;

	public ConfigurationItem[] getItems() {
		return items;
	}

	public void setItems(ConfigurationItem[] items) {
		this.items = items;
	}

}
