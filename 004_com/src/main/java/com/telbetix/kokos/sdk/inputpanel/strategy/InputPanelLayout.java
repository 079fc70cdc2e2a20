/*
 * Top of a panel layout, made of an orientation flag that defaults to false and a list of
 * sections. The list starts empty and is walked by the adapter when it builds the row layout.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.ArrayList;
import java.util.List;

public class InputPanelLayout {
    private boolean horizontal;
    private List<InputPanelLayoutSection> sections = new ArrayList<>();

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public List<InputPanelLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<InputPanelLayoutSection> sections) {
        this.sections = sections;
    }
}
