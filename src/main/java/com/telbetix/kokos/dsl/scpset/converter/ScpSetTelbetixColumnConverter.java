/*
 * Turns one "::COL" line of a set script into a table column and records how that column's cells
 * are to be converted. parseCol cuts off the prefix and reads the quoted key/value attributes. It
 * builds column and cell arguments from them and stores the cell arguments in the shared map under
 * the column's Cod value. It then appends the converted column to the caller's list, and row
 * parsing later receives the same map.
 */
package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverterArgs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScpSetTelbetixColumnConverter {

  /**
   * Callers check the prefix; parseCol only drops this many characters from the start of the line.
   */
  public static final String COL_STMT = "::COL";

  public static void parseCol(String line, List<TelbetixDataColumn> cols,
      LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellsArgs) {
    line = line.substring(COL_STMT.length());
    Map<String, String> colMap = RegexManager.parseKeyValueBetweenQuotes(line);

    // Estrai nome colonna
    String name = colMap.get(LegacyTelbetixColumnConverter.COLUMN_ATTRIBUTE.Cod.name());

    // Crea argomenti
    LegacyTelbetixColumnConverterArgs colArgs = LegacyTelbetixColumnConverter.createArgs(colMap);
    LegacyTelbetixCellConverterArgs colCellArgs = LegacyTelbetixColumnConverter.createCellArgs(colMap);

    // Aggiungi argomenti cella alla mappa
    cellsArgs.put(name, colCellArgs);

    // Estrai il titolo
    String title = colMap.get(LegacyTelbetixColumnConverter.COLUMN_ATTRIBUTE.Txt.name());

    // Aggiungi la colonna alla lista
    TelbetixDataColumn col = LegacyTelbetixColumnConverter.convert(name, title, colArgs);
    cols.add(col);
  }
}
