/*
 * Routes one tree script line by prefix: "::COL" adds columns and cell settings, "::DAT" adds a
 * node to the tree's top-level children, and other lines are ignored.
 */
package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;

import java.util.LinkedHashMap;

public class ScpSetTelbetixTreeConverter {

  public static void parseLine(
      String line, TelbetixDataTree tree, LinkedHashMap<String, LegacyTelbetixCellConverterArgs> args)
      throws Exception {
    // Se è una descrizione di colonna
    if (line.startsWith("::COL")) {
      ScpSetTelbetixColumnConverter.parseCol(line, tree.getColumns(), args);
    }
    // Se è una riga di ramo
    else if (line.startsWith("::DAT")) {
      ScpSetTelbetixTreeNodeConverter.parseDat(line, tree.getChildren(), args);
    }
  }
}
