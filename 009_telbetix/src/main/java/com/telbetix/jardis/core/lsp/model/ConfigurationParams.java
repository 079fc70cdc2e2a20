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
	private ConfigurationItem[] item;

	public ConfigurationItem[] getItem() {
		return item;
	}

	public void setItem(ConfigurationItem[] item) {
		this.item = item;
	}

}
