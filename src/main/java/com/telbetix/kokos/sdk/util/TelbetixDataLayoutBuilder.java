/*
 * Builds a TelbetixDataLayout fluently: the setter and the section appends write straight into one
 * held layout, which build() returns as is.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutSection;

import java.util.List;

public class TelbetixDataLayoutBuilder {
    private final TelbetixDataLayout layout = new TelbetixDataLayout();

    /**
     * Unlike the dataset and table builders, no section list is set here, so section and sections
     * rely on what the layout's own getSections yields.
     */
    private TelbetixDataLayoutBuilder() {}

    public static TelbetixDataLayoutBuilder builder() {
        return new TelbetixDataLayoutBuilder();
    }

    public TelbetixDataLayout build() {
        return layout;
    }

    public TelbetixDataLayoutBuilder horizontal(boolean horizontal) {
        this.layout.setHorizontal(horizontal);
        return this;
    }

    public TelbetixDataLayoutBuilder section(TelbetixDataLayoutSection section) {
        this.layout.getSections().add(section);
        return this;
    }

    public TelbetixDataLayoutBuilder sections(List<TelbetixDataLayoutSection> sections) {
        this.layout.getSections().addAll(sections);
        return this;
    }
}
