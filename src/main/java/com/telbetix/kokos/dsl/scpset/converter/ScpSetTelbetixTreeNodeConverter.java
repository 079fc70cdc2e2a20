/*
 * Builds one tree node from a "::DAT" line and appends it to the given children list. parseDat
 * renames the short attribute keys to the long names the node converter reads. It derives cell and
 * node arguments from the renamed map and converts them together with the column cell settings
 * collected earlier.
 */
package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverterArgs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScpSetTelbetixTreeNodeConverter {

  public static final String DAT_STMT = "::DAT";

  public static void parseDat(
      String line,
      List<TelbetixDataNode> children,
      LinkedHashMap<String, LegacyTelbetixCellConverterArgs> args)
      throws Exception {
    line = line.substring(DAT_STMT.length());
    Map<String, String> datMap = RegexManager.parseKeyValueBetweenQuotes(line);

    // Estrai il tipo
    String type = datMap.getOrDefault("Tip", "");
    // Estrai il parametro
    String param = datMap.getOrDefault("Par", "");
    // Estrai il codice
    String code = datMap.getOrDefault("Cod", "");
    // Estrai il testo
    String text = datMap.getOrDefault("Txt", "");

    // Cambia i nomi per adattarli a LegacyTelbetixTreeNodeConverter
    datMap.put("Tip", null);
    datMap.put("Par", null);
    datMap.put("Cod", null);
    datMap.put("Txt", null);
    // Aggiorna / Crea i nuovi elementi della mappa
    datMap.put(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Tipo.name(), type);
    datMap.put(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Parametro.name(), param);
    datMap.put(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Codice.name(), code);
    datMap.put(LegacyTelbetixTreeNodeConverter.NODE_ATTRIBUTE.Testo.name(), text);

    LegacyTelbetixCellConverterArgs cellArgs =
        LegacyTelbetixTreeNodeConverter.createCellArgs(datMap);
    LegacyTelbetixTreeNodeConverterArgs nodeArgs =
        LegacyTelbetixTreeNodeConverter.createNodeArgs(datMap);
    // code and text are passed directly as well as inside the map under their long names.
    TelbetixDataNode node =
        LegacyTelbetixTreeNodeConverter.convert(code, text, nodeArgs, cellArgs, args);
    children.add(node);
  }
}
