package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a legacy layout, placed by its position code: "A" is a top section, "AB" a child of
 * "A" (see LayoutFmt).
 */
public class LayoutSection {

    private String pos;
    /**
     * Starts empty so addSection works at once. setSections swaps in the given list itself, and
     * later adds go to it.
     */
    private List<LayoutSection> sections = new ArrayList<>();

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public List<LayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<LayoutSection> sections) {
        this.sections = sections;
    }

    public void addSection(LayoutSection section) {
        sections.add(section);
    }
}
