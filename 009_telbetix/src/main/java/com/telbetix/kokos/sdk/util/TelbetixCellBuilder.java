/*
 * Builds a TelbetixCell step by step: builder() creates an empty cell, the chained setters fill
 * its name and object, and build() hands back that same cell.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;

public class TelbetixCellBuilder {

  private final TelbetixCell cell;

  private TelbetixCellBuilder() {
    this.cell = new TelbetixCell();
  }

  public static TelbetixCellBuilder builder() {
    return new TelbetixCellBuilder();
  }

  /**
   * Returns the live instance, so any later setter call on this builder still changes it.
   */
  public TelbetixCell build() {
    return this.cell;
  }

  public TelbetixCellBuilder name(String name) {
    this.cell.setName(name);
    return this;
  }

  public TelbetixCellBuilder telbetixObject(TelbetixObject so) {
    this.cell.setTelbetixObject(so);
    return this;
  }
}
