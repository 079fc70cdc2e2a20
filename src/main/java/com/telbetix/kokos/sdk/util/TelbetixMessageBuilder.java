/*
 * Fluent builder that fills one TelbetixMessage with its text, gravity, mode and buttons. build
 * returns the same instance rather than a copy, so setters called after build still change that
 * message. The printer buffers built messages and writes them under "messages" during
 * finalization.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.util.List;

public class TelbetixMessageBuilder {

    private final TelbetixMessage message;

    private TelbetixMessageBuilder() {
        message = new TelbetixMessage();
    }

    public static TelbetixMessageBuilder builder() {
        return new TelbetixMessageBuilder();
    }

    public TelbetixMessage build() {
        return message;
    }

    public TelbetixMessageBuilder message(String message) {
        this.message.setMessage(message);
        return this;
    }

    public TelbetixMessageBuilder gravity(TelbetixMessage.TelbetixMessageGravity gravity) {
        message.setGravity(gravity);
        return this;
    }

    public TelbetixMessageBuilder mode(TelbetixMessage.TelbetixMessageMode mode) {
        message.setMode(mode);
        return this;
    }

    /**
     * Replaces the button list with the given reference instead of appending to it.
     */
    public TelbetixMessageBuilder buttons(List<TelbetixDataNode> buttons) {
        message.setButtons(buttons);
        return this;
    }
}
