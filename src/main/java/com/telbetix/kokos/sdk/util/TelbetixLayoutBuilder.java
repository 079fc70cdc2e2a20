/*
 * A fluent builder over a single TelbetixLayout: horizontal, absolute and sectionsType each set
 * one property and return the builder, while sections adds to the layout's existing list. The
 * calls can come in any order and any number of times; the last value set for a property wins.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

/**
 * Builds a TelbetixLayout. Like the section and field builders, build returns the builder's own
 * layout.
 */
public class TelbetixLayoutBuilder {

    private final TelbetixLayout layout = new TelbetixLayout();

    public static TelbetixLayoutBuilder builder() {
        return new TelbetixLayoutBuilder();
    }

    public TelbetixLayout build() {
        return layout;
    }

    public TelbetixLayoutBuilder horizontal(Boolean horizontal) {
        layout.setHorizontal(horizontal);
        return this;
    }

    public TelbetixLayoutBuilder absolute(Boolean absolute) {
        layout.setAbsolute(absolute);
        return this;
    }

    public TelbetixLayoutBuilder sectionsType(TelbetixLayoutSectionType sectionsType) {
        layout.setSectionsType(sectionsType);
        return this;
    }

    /**
     * Appends rather than replaces: calls with lists of 2 and then 3 sections leave 5 sections in
     * call order. A null list makes addAll throw NullPointerException.
     */
    public TelbetixLayoutBuilder sections(List<TelbetixLayoutSection> sections) {
        layout.getSections().addAll(sections);
        return this;
    }
}
