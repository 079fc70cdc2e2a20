/*
 * One node of a tree, holding child nodes, an optional content object and an optional row of
 * cells. A node can therefore carry row data as well as nested nodes.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a TelbetixTreeNode object.
 */
public class TelbetixTreeNode {

    /**
     * Starts empty, while content and row stay null until set. A leaf is a node whose list stays
     * empty.
     */
    private List<TelbetixTreeNode> children = new ArrayList<>();
    private TelbetixObject content;
    private TelbetixRow row;

    public List<TelbetixTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TelbetixTreeNode> children) {
        this.children = children;
    }

    public TelbetixObject getContent() {
        return content;
    }

    public void setContent(TelbetixObject content) {
        this.content = content;
    }

    public TelbetixRow getRow() {
        return row;
    }

    public void setRow(TelbetixRow row) {
        this.row = row;
    }
}
