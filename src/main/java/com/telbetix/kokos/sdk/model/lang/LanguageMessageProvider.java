package com.telbetix.kokos.sdk.model.lang;

/** Interface for providing a message path in the translation system */
public interface LanguageMessageProvider {

  /**
   * Returns the path of the message in the translation file
   *
   * @return The message path (e.g., "tree.dinOptionsLabel")
   */
  String getPath();
}
