/*
 * Contract for loading an input panel and saving what the user entered in it.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

public interface InputPanelStrategy {

	public InputPanelLoadResponse load();

	public InputPanelSaveResponse save(InputPanelSavePayload payload);
}
