/*
 * Names the three integer save-reason codes 1 to 3 as constants, with static getters returning the
 * same values.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentSaveReason {
    public static final int Manual = 1;
    public static final int AfterDelay = 2;
    public static final int FocusOut = 3;

    public static int getManual() {
        return Manual;
    }

    public static int getAfterdelay() {
        return AfterDelay;
    }

    public static int getFocusout() {
        return FocusOut;
    }
}
