package com.telbetix.kokos.restapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of an app's action-config.yaml: its actions.
 */
public class ActionsConfig {

    /**
     * Starts as an empty list, so a config that lists no actions reads as empty, not null.
     */
    private List<Action> actions = new ArrayList<>();

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }
}
