/*
 * A fluent builder over a single TelbetixSetup: componentSetup passes a component's attribute map
 * on to the setup, command appends to the command list, and build returns the builder's own setup.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;

import java.util.ArrayList;
import java.util.Map;

public class TelbetixSetupBuilder {

    private final TelbetixSetup setup = new TelbetixSetup();

    public static TelbetixSetupBuilder builder() {
        return new TelbetixSetupBuilder();
    }

    public TelbetixSetupBuilder componentSetup(String component, Map<String, String> attributes) {
        setup.setComponentSetup(component, attributes);
        return this;
    }

    public TelbetixSetupBuilder command(TelbetixDataNode command) {
        // The command list can be null at first, so the first command creates it; later commands
        // are appended in call order.
        if (setup.getCommands() == null) {
            setup.setCommands(new ArrayList<>());
        }
        setup.getCommands().add(command);
        return this;
    }

    public TelbetixSetup build() {
        return setup;
    }
}
