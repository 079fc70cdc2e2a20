package com.telbetix.kokos.sdk.model.lang;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Represents a language with translation capabilities Supports hierarchical path-based translation
 * lookups using dot notation
 */
public class Language {
  private static final String TRANSLATION_FILE_NOT_FOUND = "Translation file not found";
  /**
   * The {} placeholder is turned into %s by evaluate and filled with the path.
   */
  private static final String TRANSLATION_NOT_FOUND = "Translation for '{}' not found";

  private final JsonNode json;

  public Language(JsonNode json) {
    this.json = json;
  }

  public Language() {
    this.json = null;
  }

  /**
   * Every {} becomes %s, so the argument count must match; a literal % in the text is read as a
   * format specifier.
   */
  private String evaluate(String text, Object... args) {
    return String.format(text.replace("{}", "%s"), args);
  }

  /**
   * Translates a message using a dot-separated path (e.g., "tree.dinOptionsLabel")
   *
   * @param path The translation path
   * @param args Optional arguments for string formatting
   * @return Translated message or fallback message
   */
  public String translate(String path, Object... args) {
    // "tree.dinOptionsLabel" splits into ["tree", "dinOptionsLabel"] and is walked one level per
    // part.
    String[] pathParts = path.split("\\.");
    JsonNode node = json;

    // A Language built without JSON answers every lookup with this fixed message.
    if (node == null) {
      return TRANSLATION_FILE_NOT_FOUND;
    }

    for (String part : pathParts) {
      // A missing intermediate key ends the walk early with the not-found message.
      if (node == null) {
        return evaluate(TRANSLATION_NOT_FOUND, path);
      }
      node = node.get(part);
    }

    // A non-text node yields asText's value, for example an empty string for an object.
    return node != null ? evaluate(node.asText(), args) : evaluate(TRANSLATION_NOT_FOUND, path);
  }

  /**
   * Translates a message using a LanguageMessageProvider
   *
   * @param provider The message provider
   * @param args Optional arguments for string formatting
   * @return Translated message
   */
  public String translate(LanguageMessageProvider provider, Object... args) {
    return translate(provider.getPath(), args);
  }

  /**
   * Gets the underlying JSON node of the language
   *
   * @return Language JSON node
   */
  public JsonNode getJson() {
    return json;
  }
}
