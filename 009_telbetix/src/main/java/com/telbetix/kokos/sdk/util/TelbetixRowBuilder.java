/*
 * Builds a TelbetixRow whose cells sit in a map keyed by cell name; each field call adds one cell.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;

import java.util.HashMap;

public class TelbetixRowBuilder {
  private final TelbetixRow row;

  private TelbetixRowBuilder() {
    this.row = new TelbetixRow();
    this.row.setFields(new HashMap<>());
  }

  public static TelbetixRowBuilder builder() {
    return new TelbetixRowBuilder();
  }

  public TelbetixRow build() {
    return this.row;
  }

  public TelbetixRowBuilder field(TelbetixCell cell) {
    // A cell whose name matches an earlier one replaces it, and a HashMap keeps no insertion
    // order.
    this.row.getFields().put(cell.getName(), cell);
    return this;
  }
}
