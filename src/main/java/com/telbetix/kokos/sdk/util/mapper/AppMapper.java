/*
 * Converts App to and from the structured AppDTO and the flat PropertiesAppDTO of string maps.
 * Library entries go into LinkedHashMaps, so they keep the source map's iteration order. Paths are
 * Path objects in the model and strings in the DTOs. The properties form carries only the develop
 * flag, the rpgle statistics path and the libraries. The registry appears only in the structured
 * form.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.Rpgle;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.dto.AppDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesAppDTO;
import com.telbetix.kokos.sdk.model.dto.RegistryDTO;
import com.telbetix.kokos.sdk.model.dto.RpgleDTO;
import com.telbetix.kokos.sdk.model.dto.SourceLibraryDTO;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppMapper {
    private AppMapper(){}
    public static App fromDTO(PropertiesAppDTO dto) {
        App app = new App();
        // Develop is true only when the key is present and its value equals "true" exactly. A
        // missing key, "TRUE" or "yes" all give false.
        app.setDevelop(dto.getAppConfigProperties().containsKey("develop") && dto.getAppConfigProperties().get("develop").equals("true"));

        // This method sets an Rpgle only when the key is present. If the key is absent, the App's
        // rpgle is never set here.
        if (dto.getAppConfigProperties().containsKey("rpgle.basePathFunStatistic")) {
            Rpgle rpgleConfig = new Rpgle();
            rpgleConfig.setBasePathFunStatistics(dto.getAppConfigProperties().get("rpgle.basePathFunStatistic"));
            app.setRpgle(rpgleConfig);
        }

        LinkedHashMap<String, SourceLibrary> libs = new LinkedHashMap<>();
        dto.getLibsProperties().forEach((k, v) -> {
            SourceLibrary lib = new SourceLibrary();
            // Paths.get throws InvalidPathException for a string that is not a valid path on the
            // default file system.
            lib.setPath(Paths.get(v));
            libs.put(k, lib);
        });
        app.setLibraries(libs);
        return app;
    }

    public static App fromDTO(AppDTO dto) {
        App app = new App();
        app.setDevelop(dto.getDevelop());

        LinkedHashMap<String, SourceLibrary> libs = new LinkedHashMap<>();
        dto.getLibraries().forEach((k, v) -> {
            SourceLibrary lib = new SourceLibrary();
            lib.setPath(Paths.get(v.getPath()));
            libs.put(k, lib);
        });
        app.setLibraries(libs);

        Registry registry = new Registry();
        registry.setHandlers(dto.getRegistry().getHandlers());
        registry.setServices(dto.getRegistry().getServices());
        registry.setAliases(dto.getRegistry().getAliases());
        registry.setAuthorizations(dto.getRegistry().getAuthorizations());
        registry.setDefaultHandler(dto.getRegistry().getDefaultHandler());
        registry.setRpgProgramsAliases(dto.getRegistry().getRpgProgramsAliases());
        app.setRegistry(registry);

        Rpgle rpgle = new Rpgle();
        rpgle.setBasePathFunStatistics(dto.getRpgle().getBasePathFunStatistics());
        app.setRpgle(rpgle);

        return app;
    }

    /**
     * The library paths are turned back into strings with Path.toString. The registry fields move
     * across setter by setter.
     */
    public static AppDTO toDTO(App app) {
        AppDTO dto = new AppDTO();
        dto.setDevelop(app.getDevelop());

        LinkedHashMap<String, SourceLibraryDTO> libs = new LinkedHashMap<>();
        app.getLibraries().forEach((k, v) -> {
            SourceLibraryDTO lib = new SourceLibraryDTO();
            lib.setPath(v.getPath().toString());
            libs.put(k, lib);
        });
        dto.setLibraries(libs);

        RegistryDTO  registryDTO = new RegistryDTO();
        registryDTO.setHandlers(app.getRegistry().getHandlers());
        registryDTO.setServices(app.getRegistry().getServices());
        registryDTO.setAliases(app.getRegistry().getAliases());
        registryDTO.setAuthorizations(app.getRegistry().getAuthorizations());
        registryDTO.setDefaultHandler(app.getRegistry().getDefaultHandler());
        registryDTO.setRpgProgramsAliases(app.getRegistry().getRpgProgramsAliases());
        dto.setRegistry(registryDTO);

        // An RpgleDTO is always attached, and it is left empty when the app has no Rpgle.
        RpgleDTO rpgleDTO = new RpgleDTO();
        if (app.getRpgle() != null) {
            rpgleDTO.setBasePathFunStatistics(app.getRpgle().getBasePathFunStatistics());
        }
        dto.setRpgle(rpgleDTO);
        return dto;
    }

    public static PropertiesAppDTO toPropertiesDTO(App app) {
        PropertiesAppDTO dto = new PropertiesAppDTO();
        // A plain HashMap is used because these config keys need no order. ExecutionContextMapper
        // later adds the locale to this same map.
        Map<String, String> appConfig = new HashMap<>();
        // "true" and "false" are written out so that fromDTO(PropertiesAppDTO) reads the flag back
        // unchanged.
        appConfig.put("develop", app.getDevelop() ? "true" : "false");
        // The key is always written, with a null value when there is no Rpgle. Because containsKey
        // then succeeds on read, fromDTO builds an Rpgle whose path is null.
        appConfig.put( "rpgle.basePathFunStatistic", app.getRpgle() != null ? app.getRpgle().getBasePathFunStatistics() : null);

        // Insertion order keeps the libraries in the same order that fromDTO(PropertiesAppDTO)
        // will rebuild them.
        Map<String, String> libs = new LinkedHashMap<>();
        app.getLibraries().forEach((k, v) -> {
            libs.put(k, v.getPath().toString());
        });

        dto.setAppConfigProperties(appConfig);
        dto.setLibsProperties(libs);
        return dto;
    }
}
