/*
 * Fluent builder for InputPanelLoadResponse. Data and configuration default to new empty objects,
 * and build passes both to the two-argument constructor, so any value not given to the builder is
 * an empty default rather than null.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

public class InputPanelLoadResponseBuilder {
    private InputPanelData data = new InputPanelData();
    private InputPanelConfiguration configuration = new InputPanelConfiguration();

    private InputPanelLoadResponseBuilder() {}

    public static InputPanelLoadResponseBuilder builder() {
        return new InputPanelLoadResponseBuilder();
    }

    public InputPanelLoadResponseBuilder withData(InputPanelData data) {
        this.data = data;
        return this;
    }

    public InputPanelLoadResponseBuilder withConfiguration(InputPanelConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public InputPanelLoadResponse build() {
        return new InputPanelLoadResponse(data, configuration);
    }
}
