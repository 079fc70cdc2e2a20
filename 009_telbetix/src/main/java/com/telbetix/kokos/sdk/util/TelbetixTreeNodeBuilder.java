/*
 * Builds a TelbetixTreeNode from content, an optional row and any number of child nodes. The
 * constructor sets up an empty child list, so child calls can append to it without a null check.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;

import java.util.ArrayList;

public class TelbetixTreeNodeBuilder {

  private final TelbetixTreeNode node;

  private TelbetixTreeNodeBuilder() {
    this.node = new TelbetixTreeNode();
    this.node.setChildren(new ArrayList<>());
  }

  public static TelbetixTreeNodeBuilder builder() {
    return new TelbetixTreeNodeBuilder();
  }

  public TelbetixTreeNode build() {
    return this.node;
  }

  public TelbetixTreeNodeBuilder content(TelbetixObject telbetixObject) {
    this.node.setContent(telbetixObject);
    return this;
  }

  /**
   * Children stay in call order, and the same node can be added twice.
   */
  public TelbetixTreeNodeBuilder child(TelbetixTreeNode child) {
    this.node.getChildren().add(child);
    return this;
  }

  /**
   * A later call replaces the row set earlier.
   */
  public TelbetixTreeNodeBuilder row(TelbetixRow row) {
    this.node.setRow(row);
    return this;
  }
}
