/*
 * Builds a TelbetixUIPopup around a tree node; build() returns the same popup the builder keeps
 * changing.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;

public class TelbetixUIPopupBuilder {

  private final TelbetixUIPopup uiPopup;

  private TelbetixUIPopupBuilder() {
    this.uiPopup = new TelbetixUIPopup();
  }

  public static TelbetixUIPopupBuilder builder() {
    return new TelbetixUIPopupBuilder();
  }

  public TelbetixUIPopup build() {
    return this.uiPopup;
  }

  /**
   * Calling this again replaces the node set before.
   */
  public TelbetixUIPopupBuilder treeNode(TelbetixTreeNode treeNode) {
    this.uiPopup.setTelbetixTreeNode(treeNode);
    return this;
  }
}
