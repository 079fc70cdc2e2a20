/*
 * Builds table columns and rows like the "::COL"/"::DAT" converters, but from lines starting with
 * Colonna or Riga tags. parseLine picks the branch by prefix and ignores any other line.
 * parseColumn cuts off the tag, reads the quoted attributes, stores cell settings in the shared
 * map under the column's Cod value and appends the column. parseRow converts a row against that
 * same map, so column lines need to come first for their settings to be available.
 */
package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixRowConverter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScpSetTelbetixTableXmlConverter {
  /**
   * The trailing space is part of the prefix, so a line such as "<Colonna>" with no attributes
   * does not match and is ignored.
   */
  private static final String COLUMN_TAG = "<Colonna ";
  private static final String ROW_TAG = "<Riga ";

  public static void parseLine(
      String line, TelbetixDataTable table, LinkedHashMap<String, LegacyTelbetixCellConverterArgs> args)
      throws Exception {
    if (line.startsWith(COLUMN_TAG)) {
      parseColumn(line, table.getColumns(), args);
    } else if (line.startsWith(ROW_TAG)) {
      parseRow(line, table.getRows(), args);
    }
  }

  private static void parseColumn(
      String line,
      List<TelbetixDataColumn> columns,
      LinkedHashMap<String, LegacyTelbetixCellConverterArgs> args) {
    line = line.substring(COLUMN_TAG.length());
    Map<String, String> colMap = RegexManager.parseKeyValueBetweenQuotes(line);
    String name = colMap.get(LegacyTelbetixColumnConverter.COLUMN_ATTRIBUTE.Cod.name());
    LegacyTelbetixColumnConverterArgs colArgs =
        LegacyTelbetixColumnConverter.createArgs(colMap);
    LegacyTelbetixCellConverterArgs cellArgs =
        LegacyTelbetixColumnConverter.createCellArgs(colMap);
    args.put(name, cellArgs);
    String title = colMap.get(LegacyTelbetixColumnConverter.COLUMN_ATTRIBUTE.Txt.name());
    TelbetixDataColumn col = LegacyTelbetixColumnConverter.convert(name, title, colArgs);
    columns.add(col);
  }

  private static void parseRow(
      String line,
      List<TelbetixDataRow> rows,
      LinkedHashMap<String, LegacyTelbetixCellConverterArgs> args)
      throws Exception {
    line = line.substring(ROW_TAG.length());
    Map<String, String> datMap = RegexManager.parseKeyValueBetweenQuotes(line);
    // Unlike the "::DAT" row converter, uppercase Fld wins here: Fld="B" fld="A" gives "B"; with
    // neither key present the reference is an empty string.
    String rif = datMap.getOrDefault("Fld", datMap.getOrDefault("fld", ""));
    TelbetixDataRow telbetixRow = LegacyTelbetixRowConverter.convert(rif, args);
    rows.add(telbetixRow);
  }
}
