/*
 * Fluent builder that wraps one TelbetixUIPopup. treeNode sets its tree node, and build returns
 * that same instance.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;

@Deprecated
public class TelbetixUIPopupBuilder {

    private final TelbetixUIPopup uiPopup;

    private TelbetixUIPopupBuilder() {
        uiPopup = new TelbetixUIPopup();
    }

    // Metodo statico per creare un'istanza del builder
    public static TelbetixUIPopupBuilder builder() {
        return new TelbetixUIPopupBuilder();
    }

    public TelbetixUIPopup build() {
        return uiPopup;
    }

    /**
     * A later call replaces the tree node set by an earlier call.
     */
    public TelbetixUIPopupBuilder treeNode(TelbetixTreeNode treeNode) {
        uiPopup.setTelbetixTreeNode(treeNode);
        return this;
    }
}
