/*
 * Converts an ExecutionContext to and from two wire shapes: a structured ExecutionContextDTO and a
 * PropertiesExecutionContextDTO built from property maps. In both directions the user, app and
 * batch parts are handed to KokosUserMapper, AppMapper and BatchContextMapper. On the way in, the
 * language is rebuilt by passing the locale to the init method of the LanguageManager singleton.
 * In the structured shape the locale is its own field; in the properties shape it is an entry in
 * the app config map under LOCALE_KEY, and that shape carries no debug flag or version.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.model.lang.LanguageManager;

public final class ExecutionContextMapper {

  /**
   * The single key used both to write and to read the locale in the app config map, which keeps
   * the two properties conversions in step.
   */
  private static final String LOCALE_KEY = "locale";

  /**
   * Only static methods are provided, so no instances are made.
   */
  private ExecutionContextMapper() {}

  /**
   * Convert DTO {@link ExecutionContextDTO} into {@link ExecutionContext}
   *
   * @param executionContextDTO DTO {@link ExecutionContextDTO}
   * @return {@link ExecutionContext}
   */
  public static ExecutionContext fromDTO(ExecutionContextDTO executionContextDTO) {
    ExecutionContext executionContext = new ExecutionContext();
    executionContext.setUser(KokosUserMapper.fromDTO(executionContextDTO.getUser()));
    executionContext.setBatchContext(BatchContextMapper.fromDTO(executionContextDTO.getBatchContext()));
    // The language is derived from the same locale string stored a few lines below, so the two
    // stay consistent.
    executionContext.setLanguage(LanguageManager.getInstance()
        .init(executionContextDTO.getLocale()));
    executionContext.setApp(AppMapper.fromDTO(executionContextDTO.getApp()));
    executionContext.setDebug(executionContextDTO.getDebug());
    executionContext.setLocale(executionContextDTO.getLocale());
    return executionContext;
  }

  /**
   * Convert DTO {@link PropertiesExecutionContextDTO} into {@link ExecutionContext}
   *
   * @param propertiesExecutionContextDTO DTO {@link PropertiesExecutionContextDTO}
   * @return {@link ExecutionContext}
   */
  public static ExecutionContext fromDTO(
      PropertiesExecutionContextDTO propertiesExecutionContextDTO) {
    ExecutionContext executionContext = new ExecutionContext();
    // The properties shape splits user and app data across two maps each, so wrapper DTOs are
    // built here to feed the same mappers the structured path uses.
    executionContext.setUser(KokosUserMapper.fromDTO(new PropertiesKokosUserDTO(
        propertiesExecutionContextDTO.getUserProperties().getAuthProperties(),
        propertiesExecutionContextDTO.getUserProperties().getAuthAdditionalProperties())));
    executionContext.setApp(AppMapper.fromDTO(new PropertiesAppDTO(
        propertiesExecutionContextDTO.getAppProperties().getAppConfigProperties(),
        propertiesExecutionContextDTO.getAppProperties().getLibsProperties())));
    executionContext.setBatchContext(BatchContextMapper.fromDTO(
        propertiesExecutionContextDTO.getBatchProperties()));
    // The locale is read from the app config map rather than a field, matching where
    // toPropertiesDTO writes it.
    executionContext.setLanguage(LanguageManager.getInstance().init(propertiesExecutionContextDTO
        .getAppProperties().getAppConfigProperties().get(LOCALE_KEY)));
    executionContext.setLocale(propertiesExecutionContextDTO
        .getAppProperties().getAppConfigProperties().get(LOCALE_KEY));
    return executionContext;
  }

  /**
   * Convert a {@link ExecutionContext} into a DTO {@link ExecutionContextDTO}
   *
   * @param executionContext {@link ExecutionContext}
   * @return DTO {@link ExecutionContextDTO}
   */
  public static ExecutionContextDTO toDTO(ExecutionContext executionContext) {
    ExecutionContextDTO executionContextDTO = new ExecutionContextDTO();
    executionContextDTO.setUser(KokosUserMapper.toDTO(executionContext.getUser()));
    executionContextDTO.setLocale(executionContext.getLocale());
    executionContextDTO.setApp(AppMapper.toDTO(executionContext.getApp()));
    executionContextDTO.setBatchContext(BatchContextMapper.toDTO(executionContext.getBatchContext()));
    executionContextDTO.setDebug(executionContext.getDebug());
    executionContextDTO.setVersion(executionContext.getVersion());
    return executionContextDTO;
  }

  /**
   * Convert a {@link ExecutionContext} into a DTO {@link PropertiesExecutionContextDTO}
   *
   * @param executionContext {@link ExecutionContext}
   * @return DTO {@link PropertiesExecutionContextDTO}
   */
  public static PropertiesExecutionContextDTO toPropertiesDTO(ExecutionContext executionContext) {
    PropertiesExecutionContextDTO propertiesExecutionContextDTO = new PropertiesExecutionContextDTO();
    propertiesExecutionContextDTO.setUserProperties(
        KokosUserMapper.toPropertiesDTO(executionContext.getUser()));
    propertiesExecutionContextDTO.setAppProperties(AppMapper.toPropertiesDTO(executionContext.getApp()));
    propertiesExecutionContextDTO.setBatchProperties(
        BatchContextMapper.toPropertiesDTO(executionContext.getBatchContext()));
    // Must follow setAppProperties, since it reaches the map through getAppProperties() of the DTO
    // just filled. It puts the locale where the properties fromDTO reads it back.
    propertiesExecutionContextDTO.getAppProperties().getAppConfigProperties()
        .put(LOCALE_KEY, executionContext.getLocale());
    return propertiesExecutionContextDTO;
  }

}
