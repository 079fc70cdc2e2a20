/*
 * Mutable carrier of a message text with its gravity and mode, both enums taken from
 * TelbetixMessage. It can be built empty and filled through setters, or built whole through the
 * three-argument constructor.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixMessage.TelbetixMessageGravity;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage.TelbetixMessageMode;

/**
 * A message a strategy returns from save or check; the input panel service writes it as a
 * TelbetixMessage.
 */
public class InputPanelMessage {

    private String message;
    private TelbetixMessageGravity gravity;
    private TelbetixMessageMode mode;

    /**
     * Leaves the text, gravity and mode null until they are set.
     */
    public InputPanelMessage() {
    }

    /**
     * Stores all three values as given, with no null checks.
     */
    public InputPanelMessage(String message, TelbetixMessageGravity gravity, TelbetixMessageMode mode) {
        this.message = message;
        this.gravity = gravity;
        this.mode = mode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TelbetixMessageGravity getGravity() {
        return gravity;
    }

    public void setGravity(TelbetixMessageGravity gravity) {
        this.gravity = gravity;
    }

    public TelbetixMessageMode getMode() {
        return mode;
    }

    public void setMode(TelbetixMessageMode mode) {
        this.mode = mode;
    }
}
