/*
 * Parses one ::Fld line into a TelbetixLayoutField and keeps the converter args it built, so the
 * caller can store them.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverterArgs;

import java.util.Map;

public class FieldConverter {

  /**
   * Args of the last parsed line; null until parseField runs.
   */
  private LegacyTelbetixLayoutFieldConverterArgs layoutArgs;

  public TelbetixLayoutField parseField(String line) throws Exception {

    // Removing ::Fld from beginning of string.
    var lineParams = line.substring(5);

    Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(lineParams);

    layoutArgs = LegacyTelbetixLayoutFieldConverter.createArgs(attributes);

    return LegacyTelbetixLayoutFieldConverter.convert(layoutArgs);
  }

  public LegacyTelbetixLayoutFieldConverterArgs getLayoutFieldArgs() {
    return layoutArgs;
  }
}
