/*
 * Tree-shaped data structure holding top-level child nodes, optional content and optional columns.
 * It reports its type as the description of TRE. Each node can hold its own children, so the tree
 * can have any depth.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a TelbetixTree object.
 */
public class TelbetixTree extends TelbetixDataStructure{

    protected String type = TelbetixDataStructureType.TRE.getDescription();

    private List<TelbetixTreeNode> children = new ArrayList<>();
    private TelbetixObject content;
    /**
     * Null until set, while children starts as an empty list.
     */
    private List<TelbetixColumn> columns;

    @Override
    public String getType() {
        return type;
    }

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

    public List<TelbetixColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixColumn> columns) {
        this.columns = columns;
    }
}
