/*
 * Models a link over a text range with a target string, an optional tooltip and a payload of
 * caller-chosen type T, all filled through setters after the no-argument constructor. Equality,
 * hashing and toString all draw on the same four fields, so a link changed after being put in a
 * hash-based collection may no longer be found there.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

public class DocumentLink<T> {
    private Range range;
    private String target;
    private String tooltip;
    private T data;

    public DocumentLink() { }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals a plain
        // DocumentLink, even when all four fields match.
        if (o == null || getClass() != o.getClass()) return false;
        DocumentLink<?> that = (DocumentLink<?>) o;
        // Objects.equals lets any field be null, so two links with all four fields null are equal;
        // data is compared with its own equals.
        return Objects.equals(getRange(), that.getRange()) && Objects.equals(getTarget(), that.getTarget()) && Objects.equals(getTooltip(), that.getTooltip()) && Objects.equals(getData(), that.getData());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal links always give equal
        // hash codes.
        return Objects.hash(getRange(), getTarget(), getTooltip(), getData());
    }

    @Override
    public String toString() {
        return "DocumentLink{" +
                "range=" + range +
                ", target=" + target +
                ", tooltip=" + tooltip +
                ", data=" + data +
                '}';
    }
}
