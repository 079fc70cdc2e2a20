/*
 * Builds a tree of LayoutSection objects keyed by position strings, where each extra character
 * means one level deeper. addSection places one-character positions at the root. Any other section
 * goes under the parent whose position is its own minus the last character, so parents must be
 * added before their children. Lookup walks down by prefix and throws KokosException when no
 * section matches.
 */
package com.telbetix.kokos.sdk.model.data;

import com.telbetix.kokos.sdk.model.KokosException;

import java.util.ArrayList;
import java.util.List;

public class LayoutFmt {

    private List<LayoutSection> sections;

    public LayoutFmt() {
        this.setSections(new ArrayList<>());
    }

    public List<LayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<LayoutSection> sections) {
        this.sections = sections;
    }

    public void addSection(LayoutSection section) throws KokosException {
        // An empty position falls through to the else branch, where substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        if (section.getPos().length() == 1) {
            sections.add(section);
        } else {
            // For example, a section at "AB3" is added under the section found at "AB".
            String fatherSectionId = section.getPos().substring(0, section.getPos().length() - 1);
            this.getSectionById(fatherSectionId).addSection(section);
        }
    }

    public LayoutSection getSectionById(String sectionId) throws KokosException {
        return getSectionById(sections, sectionId);
    }

    private LayoutSection getSectionById(List<LayoutSection> sections, String sectionId) throws KokosException {
        for (LayoutSection child: sections) {
            // The first child whose position is a prefix is chosen. The search then goes only into
            // that child and never tries its siblings, so a miss below it throws.
            if (sectionId.startsWith(child.getPos())) {
                if (child.getPos().equals(sectionId)) {
                    return child;
                } else {
                    return getSectionById(child.getSections(), sectionId);
                }
            }
        }
        throw new KokosException(sectionId+" not found");
    }

}
