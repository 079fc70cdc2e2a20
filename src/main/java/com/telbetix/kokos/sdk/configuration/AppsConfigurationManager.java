package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.AppAuthentication;
import com.telbetix.kokos.sdk.model.AppCustomAuthentication;
import com.telbetix.kokos.sdk.model.AppNavigation;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.registry.ProgramRegistryManager;
import com.telbetix.kokos.sdk.util.LibraryVersionDumpMgr;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsConfigurationManager {
    public static final String APPS_CONFIG_FILE = "apps.yaml";

    public static Map<String, App> load() throws Exception {

        // Ensures BASE_DIR/libs exists, creating parent directories as needed; an existing
        // directory is not an error.
        Files.createDirectories(MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs"));

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Path appsConfigurationPath = MicroExecutorBaseConfiguration.BASE_DIR.resolve(APPS_CONFIG_FILE);
        AppsConfiguration appsConfiguration;
        // On first start the defaults, holding only the standard app, are written out so the file
        // exists for later runs and edits.
        if (!Files.exists(appsConfigurationPath)) {
            appsConfiguration = new AppsConfiguration();
            mapper.writeValue(appsConfigurationPath.toFile(), appsConfiguration);
        } else {
            appsConfiguration = mapper.readValue(appsConfigurationPath.toUri().toURL(), AppsConfiguration.class);
        }
        Map<String, SourceLibrary> libraryMap = new HashMap<>();
        appsConfiguration.getLibs().forEach((libName, libConfig) -> {
            SourceLibrary sourceLib = new SourceLibrary();
            // Variables in the configured path are resolved before it becomes a Path. Every
            // declared library is converted, even one that no app uses.
            sourceLib.setPath(Paths.get(VariableManager.resolve(libConfig.getPath())));
            libraryMap.put(libName, sourceLib);
        });

        LibraryVersionDumpMgr.newInstance(libraryMap);

        Map<String, App> appMap = new HashMap<>();

        for (String key : appsConfiguration.getApps().keySet()) {
            AppConfiguration appConf = appsConfiguration.getApps().get(key);
            App app = new App();
            
            // Manage libraries and all sub-folders (if defined with /* after the name)
            for (String libKey : appConf.getLibs()) {
                SourceLibrary lib = libraryMap.get(libKey);

                if (lib == null || !lib.getPath().toString().endsWith("/*")) {
                    app.getLibraries().put(libKey, lib);
                } else {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(lib.getPath().getParent())) {
                        List<SourceLibrary> subDirectories = new ArrayList<>();
                        for (Path entry : stream) {
                            if (Files.isDirectory(entry)) {
                                SourceLibrary subLib = new SourceLibrary();
                                subLib.setPath(entry);
                                subDirectories.add(subLib);
                            }
                        }

                        // Directory stream order is not specified, so the subdirectories are sorted
                        // by name and then reversed before insertion.
                        subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
                        Collections.reverse(subDirectories);
                        for (SourceLibrary subLib : subDirectories) {
                            // With subdirectories a, b and c under wildcard library lib, the keys
                            // are inserted as lib/c, lib/b, lib/a, and the key lib itself is not
                            // added.
                            app.getLibraries().put(libKey + "/" +subLib.getPath().getFileName(), subLib);
                        }
                    }
                }
            }

            app.setDescription(appConf.getDescription());
            app.setDevelop(appConf.isDevelop());
            app.setServiceWhitelist(appConf.getServiceWhitelist());
            app.setPublicServices(appConf.getPublicServices());
            app.setRpgle(appConf.getRpgle());
            // Both loaders read the libraries gathered above, so they must run after the library
            // loop.
            app.setDataSources(DataSourceConfigurationManager.load(app.getLibraries()));
            app.setRegistry(ProgramRegistryManager.loadRegistries(app.getLibraries()));

            // Without an authentication block the App keeps whatever authentication it was created
            // with.
            if (appConf.getAuthentication() != null) {
                AppAuthentication auth = getAppAuthentication(appConf);
                
                app.setAuthentication(auth);
            }

            if (appConf.getNavigation() != null) {
                AppNavigation nav = new AppNavigation();
                nav.setUseAdditionalColumns(appConf.getNavigation().useAdditionalColumns());
                nav.setUseToolbarState(appConf.getNavigation().useToolbarState());
                nav.setUseTooltip(appConf.getNavigation().useTooltip());
                
                app.setNavigation(nav);
            }

            app.setOtherConfigs(appConf.getOtherConfigs());
            appMap.put(key, app);
        }

        return appMap;
    }

    /**
     * Copies the four basic fields, then copies the custom authentication only when that block is
     * configured.
     */
    private static AppAuthentication getAppAuthentication(AppConfiguration appConf) {
        AppAuthentication auth = new AppAuthentication();
        auth.setPublic(appConf.getAuthentication().isPublic());
        auth.setEnvKey(appConf.getAuthentication().isEnvKey());
        auth.setUser(appConf.getAuthentication().getUser());
        auth.setPassword(appConf.getAuthentication().getPassword());
        if (appConf.getAuthentication().getCustomAuthentication() != null) {
            AppCustomAuthentication ca = new AppCustomAuthentication();
            ca.setEnabled(appConf.getAuthentication().getCustomAuthentication().isEnabled());
            ca.setServiceName(appConf.getAuthentication().getCustomAuthentication().getServiceName());
            ca.setServiceParams(appConf.getAuthentication().getCustomAuthentication().getServiceParams());
            ca.setButtons(appConf.getAuthentication().getCustomAuthentication().getButtons());
            auth.setCustomAuthentication(ca);
        }
        return auth;
    }

}
