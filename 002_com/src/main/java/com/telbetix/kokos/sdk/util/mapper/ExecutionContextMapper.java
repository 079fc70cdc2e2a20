/*
 * Converts an ExecutionContext to and from two forms: a structured DTO, and a properties DTO made
 * of string maps. Each direction hands the user, app and batch parts to their own mappers, then
 * sets the language and locale. In the properties form the locale has no field of its own and
 * travels as the "locale" entry of the app config map.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.model.lang.LanguageManager;

public final class ExecutionContextMapper {
    private static final String LOCALE_KEY = "locale";
    private ExecutionContextMapper(){}
    public static ExecutionContext fromDTO(ExecutionContextDTO dto) {
        ExecutionContext context = new ExecutionContext();
        context.setUser(KokosUserMapper.fromDTO(dto.getUser()));
        context.setBatchContext(BatchContextMapper.fromDTO(dto.getBatchContext()));
        // The language object comes from the shared LanguageManager instance, initialised with the
        // DTO's locale, so the language and the locale field always start from the same value.
        context.setLanguage(LanguageManager.getInstance().init(dto.getLocale()));
        context.setApp(AppMapper.fromDTO(dto.getApp()));
        context.setDebug(dto.getDebug());
        context.setLocale(dto.getLocale());

        return context;
    }

    /**
     * The properties form has no debug flag, so this method never sets debug on the context.
     */
    public static ExecutionContext fromDTO(PropertiesExecutionContextDTO dto) {
        ExecutionContext context = new ExecutionContext();
        context.setUser(KokosUserMapper.fromDTO(new PropertiesKokosUserDTO(dto.getUserProperties().getAuthProperties(), dto.getUserProperties().getAuthAdditionalProperties())));
        context.setApp(AppMapper.fromDTO(new PropertiesAppDTO(dto.getAppProperties().getAppConfigProperties(), dto.getAppProperties().getLibsProperties())));
        context.setBatchContext(BatchContextMapper.fromDTO(dto.getBatchProperties()));
        // The locale is read from the app config map under LOCALE_KEY, the same key
        // toPropertiesDTO writes. AppMapper ignores that key, so it does not affect the App.
        context.setLanguage(LanguageManager.getInstance().init(dto.getAppProperties()
                .getAppConfigProperties()
                .get(LOCALE_KEY)));
        context.setLocale((String) dto.getAppProperties().getAppConfigProperties().get(LOCALE_KEY));
        return context;
    }
    public static ExecutionContextDTO toDTO(ExecutionContext context) {
        ExecutionContextDTO dto = new ExecutionContextDTO();
        dto.setUser(KokosUserMapper.toDTO(context.getUser()));
        dto.setLocale(context.getLocale());
        dto.setApp(AppMapper.toDTO(context.getApp()));
        dto.setBatchContext(BatchContextMapper.toDTO(context.getBatchContext()));
        dto.setDebug(context.getDebug());

        return dto;
    }


    public static PropertiesExecutionContextDTO toPropertiesDTO(ExecutionContext context) {
        PropertiesExecutionContextDTO dto = new PropertiesExecutionContextDTO();
        dto.setUserProperties(KokosUserMapper.toPropertiesDTO(context.getUser()));
        dto.setAppProperties(AppMapper.toPropertiesDTO(context.getApp()));
        dto.setBatchProperties(BatchContextMapper.toPropertiesDTO(context.getBatchContext()));
        // This must follow setAppProperties because it writes into the config map that
        // AppMapper.toPropertiesDTO created. The entry sits next to "develop" and
        // "rpgle.basePathFunStatistic" there.
        dto.getAppProperties().getAppConfigProperties().put(LOCALE_KEY, context.getLocale());
        return dto;
    }
}
