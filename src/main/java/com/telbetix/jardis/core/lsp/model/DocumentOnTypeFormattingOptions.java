/*
 * Stores a first trigger character and an array of further trigger characters, both null until
 * their setters run.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentOnTypeFormattingOptions {
    private String firstTriggerCharacter;
    private String[] moreTriggerCharacter;

    public DocumentOnTypeFormattingOptions() {

    }

    public String getFirstTriggerCharacter() {
        return firstTriggerCharacter;
    }

    public void setFirstTriggerCharacter(String firstTriggerCharacter) {
        this.firstTriggerCharacter = firstTriggerCharacter;
    }

    public String[] getMoreTriggerCharacter() {
        return moreTriggerCharacter;
    }

    /**
     * The array is stored and returned by reference, so later changes a caller makes to its
     * elements show through the getter.
     */
    public void setMoreTriggerCharacter(String[] moreTriggerCharacter) {
        this.moreTriggerCharacter = moreTriggerCharacter;
    }
}
