/*
 * A fluent builder: each setter call writes straight into the single TelbetixAction the builder
 * creates, then returns the builder, and build hands out that same object rather than a copy.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;

public class TelbetixActionBuilder {

    private final TelbetixAction action = new TelbetixAction();

    public static TelbetixActionBuilder builder() {
        return new TelbetixActionBuilder();
    }

    public TelbetixActionBuilder type(TelbetixActionType type) {
        action.setType(type);
        return this;
    }

    public TelbetixActionBuilder exec(String exec) {
        action.setExec(exec);
        return this;
    }

    public TelbetixActionBuilder parameter(String parameter) {
        action.setParameter(parameter);
        return this;
    }

    /**
     * Calling build twice returns the same action, and setting values after build changes the
     * action already returned.
     */
    public TelbetixAction build() {
        return action;
    }
}
