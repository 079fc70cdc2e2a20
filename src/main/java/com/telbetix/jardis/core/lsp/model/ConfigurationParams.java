package com.telbetix.jardis.core.lsp.model;

/**
 * The parameters of a configuration request.
 */
public class ConfigurationParams {

	/**
	 * The JSON key is items. The array is null when absent.
	 */
	private ConfigurationItem[] items;

	public ConfigurationItem[] getItems() {
		return items;
	}

	public void setItems(ConfigurationItem[] items) {
		this.items = items;
	}

}
