package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;

import java.util.Map;

/**
 * Fluent builder for the setup of a data structure.
 */
public class TelbetixSetupBuilder {

    private final TelbetixSetup setup = new TelbetixSetup();

    public static TelbetixSetupBuilder builder() {
        return new TelbetixSetupBuilder();
    }

    /** The attributes of one component's setup, e.g. "INP" → SubmitButton: No. */
    public TelbetixSetupBuilder componentSetup(String component, Map<String, String> attributes) {
        setup.getComponentSetup().put(component, attributes);
        return this;
    }

    public TelbetixSetupBuilder command(TelbetixDataNode command) {
        setup.getCommands().add(command);
        return this;
    }

    public TelbetixSetup build() {
        return setup;
    }
}
