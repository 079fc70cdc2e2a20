/*
 * Routes one table script line by its prefix: "::COL" adds a column and its cell settings, "::DAT"
 * adds a row using those settings, and any other line is ignored.
 */
package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;

import java.util.LinkedHashMap;

public class ScpSetTelbetixTableConverter {

  public static void parseLine(
      String line, TelbetixDataTable table, LinkedHashMap<String, LegacyTelbetixCellConverterArgs> args)
      throws Exception {
    // Se è una descrizione di colonna
    if (line.startsWith("::COL")) {
      ScpSetTelbetixColumnConverter.parseCol(line, table.getColumns(), args);
    }
    // Se è una descrizione di riga
    else if (line.startsWith("::DAT")) {
      ScpSetTelbetixRowConverter.parseRow(line, table.getRows(), args);
    }
  }
}
