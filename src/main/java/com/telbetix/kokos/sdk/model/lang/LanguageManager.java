/*
 * Caches Language objects per locale, loading each one on first request from the JSON resource
 * lang/<locale>.json. getInstance creates the shared instance and stores the "en" file under the
 * default locale, or an empty Language if that file cannot be loaded. init reduces a raw locale
 * header such as "it-IT,it;q=0.9" to "it" and returns the cached entry if there is one. Otherwise
 * it tries to load the file, and on failure it caches and returns the default under that locale,
 * so later calls skip the load.
 */
package com.telbetix.kokos.sdk.model.lang;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** La classe che gestisce le lingue */
public class LanguageManager {
  public static final String DEFAULT_LOCALE = "en";
  private static final String FOLDER_NAME = "lang";
  private static final String EXTENSION = ".json";
  private static final Logger LOGGER = LoggerFactory.getLogger(LanguageManager.class.getName());
  /**
   * Shared instance, created lazily by getInstance.
   */
  private static LanguageManager instance = null;
  /**
   * Maps short locale codes to languages in insertion order. Several keys may point to the same
   * default Language object.
   */
  private final Map<String, Language> languages = new LinkedHashMap<>();

  private static Language load(String localeFileName) throws Exception {
    ObjectMapper localeObjectMapper = new ObjectMapper(new JsonFactory());
    localeObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    Path localeFile = Path.of(FOLDER_NAME, localeFileName + EXTENSION);
    InputStream inputStream = SourceManager.getFileFromResourceAsStream(localeFile);
    return new Language(localeObjectMapper.readTree(inputStream));
  }

  /**
   * Logs a warning and returns null on any load failure. JsonProcessingException is a subclass of
   * IOException, so it has to be caught before IOException.
   */
  private static Language attemptInit(String localeFileName) {
    try {
      return load(localeFileName);
    } catch (NullPointerException e) {
      LOGGER.warn("Cannot get resource: \"{}\"", localeFileName, e);
    } catch (JsonProcessingException e) {
      LOGGER.warn("Error while processing language file \"{}\"", localeFileName, e);
    } catch (IOException e) {
      LOGGER.warn("Language not available \"{}\"", localeFileName, e);
    } catch (Exception e) {
      LOGGER.warn("Language \"{}\" can't be loaded", localeFileName, e);
    }
    return null;
  }

  /**
   * Keeps the text before the first ';', then before the first ',', then before the first '-'. For
   * example, "pt-BR,pt;q=0.8" becomes "pt-BR,pt", then "pt-BR", then "pt".
   */
  private static String getLocale(String locale) {
    return locale.split(";")[0].split(",")[0].split("-")[0];
  }

  public static LanguageManager getInstance() {
    if (instance == null) {
      instance = new LanguageManager();
      Language language = attemptInit(DEFAULT_LOCALE);
      if (language == null) {
        instance.languages.put(DEFAULT_LOCALE, new Language());
        LOGGER.warn("Fallback language not found");
      } else {
        instance.languages.put(DEFAULT_LOCALE, language);
      }
    }
    return instance;
  }

  public Language init(String rawLocale) {
    // A null locale skips parsing and returns the default entry directly.
    if (rawLocale == null) return languages.get(DEFAULT_LOCALE);
    String locale = getLocale(rawLocale);
    Language loaded = languages.get(locale);
    if (loaded == null) {
      Language language = attemptInit(locale);
      if (language == null) {
        Language defaultLanguage = languages.get(DEFAULT_LOCALE);
        // Caching the default under the failed locale stops repeated file reads for that locale.
        languages.put(locale, defaultLanguage);
        return defaultLanguage;
      } else {
        languages.put(locale, language);
        return language;
      }
    }
    return loaded;
  }
}
