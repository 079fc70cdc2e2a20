package com.telbetix.kokos.dsl.scpset.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;

public class ScpSetTelbetixTreeXmlConverter {

  public static final String XML_STMT = "::I.XML";
  public static final String XML_END_STMT = "::I.XML.END";
  private static final String CDATA_START = "<![CDATA[";
  private static final String CDATA_END = "]]>";

  public static void parseLine(String line, TelbetixDataTree telbetixTree) {
    // Lines must match the CDATA markers exactly; surrounding blanks prevent a match.
    if (line.equals(CDATA_START)) {
      // Crea un nodo che accumula il contenuto CDATA
      telbetixTree.getChildren().add(new TelbetixDataNode());
    } else if (line.equals(CDATA_END)) {
      // Rimuove gli spazi iniziali e finali dal contenuto accumulato
      if (!telbetixTree.getChildren().isEmpty()) {
        // Only the first child is trimmed, since it is the one that collected the content.
        TelbetixDataNode dataNode = telbetixTree.getChildren().getFirst();
        if (dataNode.getValue() != null && dataNode.getValue() instanceof String) {
          dataNode.setValue(((String) dataNode.getValue()).strip());
        }
      }
      // Aggiungi un nodo "sentinella"
      telbetixTree.getChildren().add(new TelbetixDataNode());
    } else {
      // Salta la linea se nell'albero il numero di nodi è diverso da 1
      if (telbetixTree.getChildren().size() != 1) {
        return;
      }
      TelbetixDataNode dataNode = telbetixTree.getChildren().getFirst();
      // Lines are joined with newlines; e.g. "a" then "b" gives "a\nb".
      dataNode.setValue(dataNode.getValue() == null ? line : dataNode.getValue() + "\n" + line);
    }
  }

  /**
   * Call after parsing to drop the sentinel and any extra nodes, leaving only the first child.
   */
  public static void cleanupSentinels(TelbetixDataTree telbetixTree) {
    while (telbetixTree.getChildren().size() > 1) {
      telbetixTree.getChildren().removeLast();
    }
  }
}
