package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;

import java.util.List;

public class DataStructureUtil {

    private DataStructureUtil() {
    }

    /**
     * One layout from the layouts read: each one's nested elements become its sections, in order
     * (attribute Id the section's id, Dim its size, Horizontal="Yes" its direction, the others kept
     * as they are); the first layout's Horizontal applies to the whole. Null without layouts.
     */
    public static TelbetixLayout mergeLayouts(List<LayoutNode> layouts) {
        if (layouts == null || layouts.isEmpty()) {
            return null;
        }
        TelbetixLayout layout = new TelbetixLayout();
        layout.setHorizontal("Yes".equalsIgnoreCase(layouts.getFirst().getAttributes().get("Horizontal")));
        for (LayoutNode node : layouts) {
            node.getChildren().forEach(child -> layout.getSections().add(section(child)));
        }
        return layout;
    }

    private static TelbetixLayoutSection section(LayoutNode node) {
        TelbetixLayoutSection section = new TelbetixLayoutSection();
        node.getAttributes().forEach((name, value) -> {
            switch (name) {
                case "Id" -> section.setId(value);
                case "Dim" -> section.setDim(value);
                case "Horizontal" -> section.setHorizontal("Yes".equalsIgnoreCase(value));
                default -> section.setDynamicAttribute(name, value);
            }
        });
        if (!node.getChildren().isEmpty()) {
            section.setSections(node.getChildren().stream().map(DataStructureUtil::section).toList());
        }
        return section;
    }
}
