/*
 * Input to a strategy's save. after is always set, while before is null when the one-argument
 * constructor is used, which writeUpdate does when no BEFORE entry came in.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

public class InputPanelSavePayload {

    private InputPanelData after;
    private InputPanelData before;

    public InputPanelSavePayload(InputPanelData after) {
        this.after = after;
    }

    public InputPanelSavePayload(InputPanelData after, InputPanelData before) {
        this(after);
        this.before = before;
    }

    public InputPanelData getAfter() {
        return after;
    }

    public InputPanelData getBefore() {
        return before;
    }
}
