/*
 * Root of a JSON layout: a horizontal flag and the top-level TelbetixDataLayoutSection list, bound
 * by Jackson to the keys horizontal and sections.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TelbetixDataLayout {

    @JsonProperty("horizontal")
    private boolean horizontal;

    /**
     * Starts as an empty list, so getSections returns a list even when the JSON has no sections,
     * unless it is later set to null.
     */
    @JsonProperty("sections")
    private List<TelbetixDataLayoutSection> sections = new ArrayList<>();

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public List<TelbetixDataLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<TelbetixDataLayoutSection> sections) {
        this.sections = sections;
    }

}
