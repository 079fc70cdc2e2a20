/*
 * Holds, for each section id, the converter args a layout parse produced, so they can be read
 * after parsing through LayoutConverter.getLayoutContext.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import java.util.HashMap;
import java.util.Map;

public class LayoutContext {

  private Map<String, LayoutSectionContext> sectionContextMap = new HashMap<>();

  public LayoutContext() {}

  public LayoutContext(Map<String, LayoutSectionContext> sectionContextMap) {
    // Stores the given map itself, not a copy.
    this.sectionContextMap = sectionContextMap;
  }

  public Map<String, LayoutSectionContext> getSectionContextMap() {
    return sectionContextMap;
  }

  public void setSectionContextMap(Map<String, LayoutSectionContext> sectionContextMap) {
    this.sectionContextMap = sectionContextMap;
  }
}
