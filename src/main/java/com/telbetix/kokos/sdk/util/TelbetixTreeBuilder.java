/*
 * Builds a TelbetixTree holding one content object plus appended child nodes and columns; build()
 * returns the held tree.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixTree;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;

import java.util.ArrayList;

public class TelbetixTreeBuilder {
    private final TelbetixTree tree = new TelbetixTree();

    /**
     * Only the child list is set up here; column appends go to whatever list getColumns yields on
     * a new tree.
     */
    private TelbetixTreeBuilder() {
        tree.setChildren(new ArrayList<>());
    }

    public static TelbetixTreeBuilder builder() {
        return new TelbetixTreeBuilder();
    }

    public TelbetixTree build() {
        return tree;
    }

    /**
     * Calling this again replaces the earlier content object rather than adding a second one.
     */
    public TelbetixTreeBuilder content(TelbetixObject telbetixObject) {
        tree.setContent(telbetixObject);
        return this;
    }

    public TelbetixTreeBuilder child(TelbetixTreeNode child) {
        tree.getChildren().add(child);
        return this;
    }

    public TelbetixTreeBuilder column(TelbetixColumn column) {
        tree.getColumns().add(column);
        return this;
    }
}
