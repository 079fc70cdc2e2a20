/*
 * What a strategy's load returns: the panel's data and its configuration. Each field starts as a
 * new empty object, so a response made with only data or only configuration still holds an empty
 * object for the other, and init passes that on to the adapter.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

public class InputPanelLoadResponse {

    private InputPanelData data = new InputPanelData();
    private InputPanelConfiguration configuration = new InputPanelConfiguration();

    public InputPanelLoadResponse() {

    }

    public InputPanelLoadResponse(InputPanelData data) {
        this.data = data;
    }

    public InputPanelLoadResponse(InputPanelConfiguration configuration) {
        this.configuration = configuration;
    }

    public InputPanelLoadResponse(InputPanelData data, InputPanelConfiguration configuration) {
        this.data = data;
        this.configuration = configuration;
    }

    public InputPanelData getData() {
        return data;
    }

    public void setData(InputPanelData data) {
        this.data = data;
    }

    public InputPanelConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(InputPanelConfiguration configuration) {
        this.configuration = configuration;
    }
}
