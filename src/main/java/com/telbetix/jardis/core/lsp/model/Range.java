package com.telbetix.jardis.core.lsp.model;

/**
 * A range in a document, from start included to end excluded.
 */
public class Range {
    private Position start;
    private Position end;

    public Range(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    public Position getStart() {
        return start;
    }

    public Position getEnd() {
        return end;
    }
}
