package com.telbetix.jardis.core.lsp.model;

/**
 * A position in a document: zero-based line and character.
 */
public class Position {
    private int line;
    private int character;

    public Position(int line, int character) {
        this.line = line;
        this.character = character;
    }

    public int getLine() {
        return line;
    }

    /**
     * Counted in UTF-16 code units by default, so one emoji counts as two.
     */
    public int getCharacter() {
        return character;
    }
}
