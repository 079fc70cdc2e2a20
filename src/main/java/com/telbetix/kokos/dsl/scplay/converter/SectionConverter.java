/*
 * Parses one ::Sez line into a TelbetixLayoutSection and keeps the section converter args for the
 * caller.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverterArgs;

import java.util.Map;

public class SectionConverter {

  /**
   * Args of the last parsed line; LayoutConverter reads them right after parseSection returns.
   */
  private LegacyTelbetixLayoutSectionConverterArgs sectionArgs;

  public TelbetixLayoutSection parseSection(String line) throws Exception {

    // Drop ::Sez keyword from beginning of string
    var lineParams = line.substring(5);

    Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(lineParams);

    // The lookup uses the exact key Pos; if that attribute is absent, the id is null.
    var id = attributes.get("Pos");

    sectionArgs = LegacyTelbetixLayoutSectionConverter.createArgs(attributes);

    return LegacyTelbetixLayoutSectionConverter.convert(id, sectionArgs);
  }

  public LegacyTelbetixLayoutSectionConverterArgs getSectionArgs() {
    return sectionArgs;
  }
}
