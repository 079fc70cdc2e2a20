/*
 * Describes how a panel's fields are arranged: two flags, an optional section type, and a list of
 * top-level sections that may nest further. The sections list starts empty, and getSections
 * returns it live, which InputPanelLayoutBuilder relies on to append.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.ArrayList;
import java.util.List;

public class InputPanelLayout {

    private boolean horizontal;
    private boolean absolute;
    private List<InputPanelLayoutSection> sections;
    /**
     * Null unless set; InputPanelLayoutBuilder.withTabs sets it to TAB.
     */
    private TelbetixLayoutSectionType sectionsType;

    public InputPanelLayout() {
        this.sections = new ArrayList<>();
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    public List<InputPanelLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<InputPanelLayoutSection> sections) {
        this.sections = sections;
    }

    public TelbetixLayoutSectionType getSectionsType() {
        return sectionsType;
    }

    public void setSectionsType(TelbetixLayoutSectionType sectionsType) {
        this.sectionsType = sectionsType;
    }
}
