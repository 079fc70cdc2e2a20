package com.telbetix.jardis.core.lsp.model;

/**
 * The parameters of a configuration request.
 */
public class ConfigurationParams {

	/**
	 * Under Gson's default naming the JSON key is item. The array is null when absent.
	 */
	private ConfigurationItem[] item;

	public ConfigurationItem[] getItem() {
		return item;
	}

	public void setItem(ConfigurationItem[] item) {
		this.item = item;
	}

}
