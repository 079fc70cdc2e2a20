/*
 * What a strategy's save returns: messages that writeUpdate writes one by one, a rerender flag,
 * and the data and configuration used when it rerenders.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;

import java.util.ArrayList;
import java.util.List;

public class InputPanelSaveResponse {
    private List<InputPanelMessage> messages;
    private boolean rerender = true;
    private InputPanelData data;
    private InputPanelConfiguration configuration;

    /**
     * This form leaves data and configuration null, and writeUpdate reads them only when rerender
     * is true.
     */
    public InputPanelSaveResponse(List<InputPanelMessage> messages, boolean rerender) {
        this.messages = messages;
        this.rerender = rerender;
    }

    public InputPanelSaveResponse(List<InputPanelMessage> messages, InputPanelData data,
            InputPanelConfiguration configuration, boolean rerender) {
        this.messages = messages;
        this.rerender = rerender;
        this.data = data;
        this.configuration = configuration;
    }

    public List<InputPanelMessage> getMessages() {
        return messages;
    }

    public InputPanelData getData() {
        return data;
    }

    public boolean isRerender() {
        return rerender;
    }

    public InputPanelConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Starts empty and has no setter, so entries can only be added through the list that
     * getActions returns.
     */
    private final List<TelbetixAction> actions = new ArrayList<>();

    /** Actions written after the messages; empty unless a strategy adds some. */
    public List<TelbetixAction> getActions() {
        return actions;
    }
}
