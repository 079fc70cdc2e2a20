package com.telbetix.kokos.sdk.model.lang;

/**
 * Enum for message keys in the translation files. Each entry maps to a specific path in the
 * translation files.
 */
public enum SdkMessage implements LanguageMessageProvider {
  /**
   * Paths must match keys in the lang JSON files, or translate returns the not-found message.
   */
  TREE_DIN_OPTIONS_LABEL("tree.dinOptionsLabel"),
  TREE_GRID_REQUIRED("tree.gridRequired"),
  COMBO_CELL_NOTFOUND("setup.cellNotFound");

  private final String path;

  SdkMessage(String path) {
    this.path = path;
  }

  @Override
  public String getPath() {
    return path;
  }
}
