/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.parsing.facade;

import com.strumenta.kolasu.model.Position;

import java.util.Objects;

/** A line of a program or of a copy, by the id of that source and the line within it. */
public class SourceReference {
    private final SourceReferenceType sourceReferenceType;
    private final String sourceId;
    private final int relativeLine;
    private final Position position;

    public SourceReference(SourceReferenceType sourceReferenceType, String sourceId, int relativeLine, Position position) {
        this.sourceReferenceType = sourceReferenceType;
        this.sourceId = sourceId;
        this.relativeLine = relativeLine;
        this.position = position;
    }

    public SourceReference(SourceReferenceType sourceReferenceType, String sourceId, int relativeLine) {
        this(sourceReferenceType, sourceId, relativeLine, null);
    }

    public SourceReference copy(SourceReferenceType sourceReferenceType, String sourceId, int relativeLine, Position position) {
        return new SourceReference(sourceReferenceType, sourceId, relativeLine, position);
    }

    public SourceReferenceType getSourceReferenceType() {
        return sourceReferenceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getRelativeLine() {
        return relativeLine;
    }

    public Position getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceReference that && sourceReferenceType == that.sourceReferenceType && relativeLine == that.relativeLine
                && Objects.equals(sourceId, that.sourceId) && Objects.equals(position, that.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceReferenceType, sourceId, relativeLine, position);
    }

    @Override
    public String toString() {
        return sourceReferenceType + ":" + sourceId + ":" + relativeLine;
    }
}
