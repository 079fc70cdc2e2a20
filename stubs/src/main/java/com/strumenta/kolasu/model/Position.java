/* Stand-in for the kolasu parsing library used by the RPG interpreter (not served by any registry). */
package com.strumenta.kolasu.model;

/**
 * Accepts an end before its start, unlike kolasu, which rejects it.
 */
public class Position {
    private final Point start;
    private final Point end;

    public Position(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "Position(start=" + start + ", end=" + end + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position p && start.equals(p.start) && end.equals(p.end);
    }

    @Override
    public int hashCode() {
        return start.hashCode() * 31 + end.hashCode();
    }
}
