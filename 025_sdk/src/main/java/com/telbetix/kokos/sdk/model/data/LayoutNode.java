package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An element of a legacy layout as read: its name, attributes and nested elements.
 */
public class LayoutNode {
    private final String name;
    private final Map<String, String> attributes;
    private final List<LayoutNode> children = new ArrayList<>();

    public LayoutNode(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<LayoutNode> getChildren() {
        return children;
    }
}
