/*
 * Turns one "::DAT" line into a data row and appends it to the caller's list, converting it with
 * the cell settings that column lines stored in the shared map.
 */
package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixRowConverter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScpSetTelbetixRowConverter {

  public static final String DAT_STMT = "::DAT";

  public static void parseRow(
      String line,
      List<TelbetixDataRow> rows,
      LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellsArgs)
      throws Exception {
    line = line.substring(DAT_STMT.length());
    Map<String, String> datMap = RegexManager.parseKeyValueBetweenQuotes(line);

    // Lowercase fld wins over Fld, so fld="A" Fld="B" gives "A"; with neither key present the
    // reference falls back to an empty string.
    String rif = datMap.get("fld") != null ? datMap.get("fld") : datMap.getOrDefault("Fld", "");
    TelbetixDataRow telbetixRow = LegacyTelbetixRowConverter.convert(rif, cellsArgs);
    rows.add(telbetixRow);
  }
}
