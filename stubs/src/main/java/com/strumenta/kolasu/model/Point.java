/* Stand-in for the kolasu parsing library used by the RPG interpreter (not served by any registry). */
package com.strumenta.kolasu.model;

/**
 * Accepts any line and column, unlike kolasu, which requires line ≥ 1 and column ≥ 0.
 */
public record Point(int line, int column) {

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return "Line " + line + ", Column " + column;
    }
}
