package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

/**
 * Helpers over the data structures of the model.
 */
public final class DataStructureUtil {

    private DataStructureUtil() {
    }

    /**
     * Joins the formats of a layout into one: no format gives null, a single format its own layout,
     * several formats a layout of tabs, one section per format (id, title and icon of the format,
     * holding the format's sections).
     */
    public static TelbetixLayout mergeLayouts(List<LayoutNode> layouts) {
        if (layouts == null || layouts.isEmpty()) {
            return null;
        }
        if (layouts.size() == 1) {
            // A single format is returned without a tab wrapper, so its name, title and icon are
            // not used.
            return layouts.getFirst().getLayout();
        }
        TelbetixLayout merged = new TelbetixLayout();
        merged.setSectionsType(TelbetixLayoutSectionType.TAB);
        // Tabs follow the order of the input list. Every node needs a non-null layout, since its
        // direction and sections are read from it.
        for (LayoutNode node : layouts) {
            TelbetixLayoutSection tab = new TelbetixLayoutSection();
            tab.setId(node.getName());
            tab.setTitle(node.getTitle());
            tab.setIcon(node.getIcon());
            tab.setHorizontal(node.getLayout().isHorizontal());
            tab.setSections(node.getLayout().getSections());
            merged.getSections().add(tab);
        }
        return merged;
    }
}
