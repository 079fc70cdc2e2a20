package com.telbetix.kokos.sdk.util.lang;

import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

/**
 * Message keys of the SDK utilities (the data structure printer) in the translation files.
 */
public enum UtilMessage implements LanguageMessageProvider {
  PRINTER_NODES_AFTER_ROWS("printer.nodesAfterRows"),
  PRINTER_COLUMNS_AFTER_NODES("printer.columnsAfterNodes"),
  PRINTER_COLUMNS_AFTER_ROWS("printer.columnsAfterRows");

  /**
   * The path must match the key in the translation files, or the lookup finds no text for it.
   */
  private final String path;

  UtilMessage(String path) {
    this.path = path;
  }

  @Override
  public String getPath() {
    return path;
  }
}
