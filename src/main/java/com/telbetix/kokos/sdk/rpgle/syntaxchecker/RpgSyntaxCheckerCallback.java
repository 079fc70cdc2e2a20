package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

/**
 * What the syntax checker reports while it runs: progress messages, errors, and the end.
 */
public interface RpgSyntaxCheckerCallback {

    /**
     * Every method has an empty default, so an implementation overrides only the events it needs.
     */
    default void onMessage(String message) {
    }

    default void onError(String error) {
    }

    default void onEnd() {
    }
}
