/*
 * Fluent builder for InputPanelLoadResponse that starts with empty data, an empty configuration
 * and an empty action list, so a bare build gives a response with no null parts. Actions are added
 * one at a time and passed to the response as the same list.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;

import java.util.ArrayList;
import java.util.List;

public class InputPanelLoadResponseBuilder {

    private InputPanelLoadResponseBuilder() {
        this.data = new InputPanelData();
        this.configuration = new InputPanelConfiguration();
        this.actions = new ArrayList<>();
    }

    private InputPanelData data;
    private InputPanelConfiguration configuration;
    private List<TelbetixAction> actions;

    public static InputPanelLoadResponseBuilder builder() {
        return new InputPanelLoadResponseBuilder();
    }

    /**
     * Replaces the starting data; passing null yields null data in the response.
     */
    public InputPanelLoadResponseBuilder withData(InputPanelData data) {
        this.data = data;
        return this;
    }

    public InputPanelLoadResponseBuilder withConfiguration(InputPanelConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public InputPanelLoadResponseBuilder withAction(TelbetixAction action) {
        this.actions.add(action);
        return this;
    }

    public InputPanelLoadResponse build() {
        return new InputPanelLoadResponse(data, configuration, actions);
    }
}
