/*
 * Pairs one section's converter args with the converter args of its fields, keyed by field id.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverterArgs;

import java.util.HashMap;
import java.util.Map;

public class LayoutSectionContext {

  private final LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs;
  /**
   * Starts empty under the one-argument constructor; LayoutConverter adds one entry per ::Fld
   * line, and a repeated field id replaces the earlier entry.
   */
  private Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap = new HashMap<>();

  public LayoutSectionContext(LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs) {
    this.sectionConverterArgs = sectionConverterArgs;
  }

  public LayoutSectionContext(
      LegacyTelbetixLayoutSectionConverterArgs sectionConverterArgs,
      Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap) {
    this.sectionConverterArgs = sectionConverterArgs;
    // The given map is kept as is, and later puts go into it.
    this.fieldConverterArgsMap = fieldConverterArgsMap;
  }

  public LegacyTelbetixLayoutSectionConverterArgs getSectionConverterArgs() {
    return sectionConverterArgs;
  }

  public Map<String, LegacyTelbetixLayoutFieldConverterArgs> getFieldConverterArgsMap() {
    return fieldConverterArgsMap;
  }

  public void setFieldConverterArgsMap(
      Map<String, LegacyTelbetixLayoutFieldConverterArgs> fieldConverterArgsMap) {
    this.fieldConverterArgsMap = fieldConverterArgsMap;
  }
}
