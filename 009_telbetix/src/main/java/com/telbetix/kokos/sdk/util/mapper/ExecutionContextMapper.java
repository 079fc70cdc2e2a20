/*
 * Converts between ExecutionContext and its two transfer forms: a flat ExecutionContextDTO and a
 * PropertiesExecutionContextDTO built from property maps. Each direction hands the user, app and
 * batch parts to KokosUserMapper, AppMapper and BatchContextMapper, and only assembles their
 * results here. In the properties form the locale has no field of its own and travels inside the
 * app config map under LOCALE_KEY. On the way in, the locale also initialises the shared
 * LanguageManager instance, and the value init returns becomes the context language.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;
import com.telbetix.kokos.sdk.model.lang.LanguageManager;

public final class ExecutionContextMapper {

    private ExecutionContextMapper() {

    }

    /**
     * Key under which toPropertiesDTO stores the locale in the app config map, and from which the
     * properties overload of fromDTO reads it back, so a round trip keeps the locale.
     */
    private static final String LOCALE_KEY = "locale";

    public static ExecutionContext fromDTO(ExecutionContextDTO executionContextDTO) {

        ExecutionContext executionContext = new ExecutionContext();

        executionContext.setUser(KokosUserMapper.fromDTO(executionContextDTO.getUser()));
        executionContext.setBatchContext(BatchContextMapper.fromDTO(executionContextDTO.getBatchContext()));
        // Initialises the LanguageManager singleton with the DTO locale and keeps what init
        // returns as the context language; the raw locale string is also kept two lines below.
        executionContext.setLanguage(LanguageManager.getInstance().init(executionContextDTO.getLocale()));
        executionContext.setApp(AppMapper.fromDTO(executionContextDTO.getApp()));
        executionContext.setDebug(executionContextDTO.getDebug());
        executionContext.setLocale(executionContextDTO.getLocale());

        return executionContext;
    }

    public static ExecutionContext fromDTO(PropertiesExecutionContextDTO executionContextDTO) {

        ExecutionContext executionContext = new ExecutionContext();

        executionContext.setUser(KokosUserMapper.fromDTO(
                new PropertiesKokosUserDTO(executionContextDTO.getUserProperties().getAuthProperties(),
                        executionContextDTO.getUserProperties().getAuthAdditionalProperties())));

        executionContext.setApp(
                AppMapper.fromDTO(new PropertiesAppDTO(executionContextDTO.getAppProperties().getAppConfigProperties(),
                        executionContextDTO.getAppProperties().getLibsProperties())));

        executionContext.setBatchContext(BatchContextMapper.fromDTO(executionContextDTO.getBatchProperties()));

        // The locale is read from the app config map. A missing key gives null, and a non-String
        // value fails the cast with ClassCastException. Debug is not part of the properties form,
        // so it stays at whatever a new ExecutionContext holds.
        executionContext.setLanguage(LanguageManager.getInstance()
                .init((String) executionContextDTO.getAppProperties().getAppConfigProperties().get(LOCALE_KEY)));
        executionContext.setLocale((String) executionContextDTO.getAppProperties().getAppConfigProperties().get(LOCALE_KEY));

        return executionContext;
    }

    public static ExecutionContextDTO toDTO(ExecutionContext executionContext) {

        ExecutionContextDTO executionContextDTO = new ExecutionContextDTO();

        executionContextDTO.setUser(KokosUserMapper.toDTO(executionContext.getUser()));
        executionContextDTO.setLocale(executionContext.getLocale());
        executionContextDTO.setApp(AppMapper.toDTO(executionContext.getApp()));
        executionContextDTO.setBatchContext(BatchContextMapper.toDTO(executionContext.getBatchContext()));
        executionContextDTO.setDebug(executionContext.getDebug());

        return executionContextDTO;
    }

    public static PropertiesExecutionContextDTO toPropertiesDTO(ExecutionContext executionContext) {

        PropertiesExecutionContextDTO executionContextDTO = new PropertiesExecutionContextDTO();

        executionContextDTO.setUserProperties(KokosUserMapper.toPropertiesDTO(executionContext.getUser()));
        executionContextDTO.setAppProperties(AppMapper.toPropertiesDTO(executionContext.getApp()));
        executionContextDTO.setBatchProperties(BatchContextMapper.toPropertiesDTO(executionContext.getBatchContext()));

        // This must run after the app properties are set, because it writes into the map AppMapper
        // just built; for example, locale "it" ends up as the entry locale=it next to the app
        // config values.
        executionContextDTO.getAppProperties().getAppConfigProperties().put(LOCALE_KEY, executionContext.getLocale());

        return executionContextDTO;
    }
}
