package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;

/**
 * Fluent builder for a {@link TelbetixAction}.
 */
public class TelbetixActionBuilder {

    private final TelbetixAction action = new TelbetixAction();

    public static TelbetixActionBuilder builder() {
        return new TelbetixActionBuilder();
    }

    public TelbetixActionBuilder type(TelbetixActionType type) {
        action.setType(type);
        return this;
    }

    public TelbetixAction build() {
        return action;
    }
}
