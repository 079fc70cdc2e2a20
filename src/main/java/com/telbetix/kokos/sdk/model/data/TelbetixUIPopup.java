/*
 * Wraps a single tree node as a popup's content. The constructor creates an empty node, so the
 * getter returns non-null unless it is set to null.
 */
package com.telbetix.kokos.sdk.model.data;

public class TelbetixUIPopup {

    private TelbetixTreeNode telbetixTreeNode;

    public TelbetixUIPopup() {
        this.telbetixTreeNode = new TelbetixTreeNode();
    }

    public TelbetixTreeNode getTelbetixTreeNode() {
        return telbetixTreeNode;
    }

    public void setTelbetixTreeNode(TelbetixTreeNode telbetixTreeNode) {
        this.telbetixTreeNode = telbetixTreeNode;
    }

}
