package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;

import java.util.ArrayList;

@Deprecated
public class TelbetixTreeNodeBuilder {
    private final TelbetixTreeNode node;

    private TelbetixTreeNodeBuilder() {
        node = new TelbetixTreeNode();
        // Starting with an empty list lets child() add without a null check.
        node.setChildren(new ArrayList<>()); // inizializza la lista dei figli
    }

    // Metodo statico per creare un'istanza del builder
    public static TelbetixTreeNodeBuilder builder() {
        return new TelbetixTreeNodeBuilder();
    }

    public TelbetixTreeNode build() {
        return node;
    }

    // Metodo per settare il contenuto del nodo
    public TelbetixTreeNodeBuilder content(TelbetixObject content) {
        node.setContent(content);
        return this;
    }

    // Metodo per aggiungere un nodo figlio
    public TelbetixTreeNodeBuilder child(TelbetixTreeNode child) {
        // Children are appended in call order; duplicates and null are not rejected.
        node.getChildren().add(child);
        return this;
    }

    // Metodo per aggiungere una TelbetixRow al nodo
    public TelbetixTreeNodeBuilder row(TelbetixRow row) {
        // Only one row is held; a later call replaces the earlier row.
        node.setRow(row);
        return this;
    }
}
