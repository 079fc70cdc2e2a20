package com.telbetix.kokos.sdk.util.exception;

import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

/**
 * An exception whose message is the translation of a message key in the caller's language; without
 * a language the key path itself is the message.
 */
public class LocalizableException extends Exception {

  public LocalizableException(Language language, LanguageMessageProvider message, Object... args) {
    // The args are used only for the translation; the bare key path ignores them.
    super(language != null ? language.translate(message, args) : message.getPath());
  }
}
