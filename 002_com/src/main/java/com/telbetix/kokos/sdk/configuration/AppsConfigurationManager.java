/*
 * Turns apps.yaml under the base directory into a map of ready App models, creating the file with
 * defaults when it is missing. The flow runs in order: read the file, resolve every library path
 * into a SourceLibrary, hand that map to LibraryVersionDumpMgr, and then build each app. For each
 * app, the libraries it lists are looked up, wildcard entries are expanded into one library per
 * subdirectory, and kokos-dsl-master is added. Its data sources are then loaded from the finished
 * library set, and the authentication and navigation sections are copied field by field.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.AppAuthentication;
import com.telbetix.kokos.sdk.model.AppCustomAuthentication;
import com.telbetix.kokos.sdk.model.AppNavigation;
import com.telbetix.kokos.sdk.model.SourceLibrary;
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
        // Also creates BASE_DIR itself when needed, which has to happen before apps.yaml can be
        // written below; the call does not fail if the directories already exist.
        Files.createDirectories(MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs"));

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Unknown keys are ignored at the mapper level, in addition to the annotation on
        // AppConfiguration.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Path appsConfigurationPath = MicroExecutorBaseConfiguration.BASE_DIR.resolve(APPS_CONFIG_FILE);
        AppsConfiguration appsConfiguration;
        if (!Files.exists(appsConfigurationPath)) {
            // create default
            appsConfiguration = new AppsConfiguration();
            // On first run the defaults from the AppsConfiguration initializer are written to
            // disk, and the same in-memory instance is used for this load.
            mapper.writeValue(appsConfigurationPath.toFile(), appsConfiguration);
        } else {
            appsConfiguration =
                    mapper.readValue(appsConfigurationPath.toUri().toURL(), AppsConfiguration.class);
        }

        // init libs paths
        Map<String, SourceLibrary> libraryMap = new HashMap<>();
        appsConfiguration.getLibs().forEach((libName, libConfig) -> {
            SourceLibrary sourceLibrary = new SourceLibrary();
            // Expands placeholders such as ${RUNTIME.USER} before the string becomes a Path.
            sourceLibrary.setPath(Paths.get(VariableManager.resolve(libConfig.getPath())));
            libraryMap.put(libName, sourceLibrary);
        });

        // initialize the library version dump manager
        LibraryVersionDumpMgr.newInstance(libraryMap);

        // build app configs
        Map<String, App> appMap = new HashMap<>();
        for (String key : appsConfiguration.getApps().keySet()) {
            AppConfiguration appConf = appsConfiguration.getApps().get(key);
            App app = new App();

            // populate libraries
            for (String libKey : appConf.getLibs()) {
                // A libKey with no entry in the libs map gives null; the null check keeps getPath
                // from being called on it and sends it to the else branch.
                SourceLibrary lib = libraryMap.get(libKey);
                if (lib != null && lib.getPath().toString().endsWith("/*")) {
                    // wildcard library; scan contained directories and add them in reverse order
                    try (DirectoryStream<Path> stream =
                            Files.newDirectoryStream(lib.getPath().getParent())) {
                        List<SourceLibrary> subDirectories = new ArrayList<>();
                        for (Path subPath : stream) {
                            // Plain files in the scanned directory are ignored; only
                            // subdirectories become libraries.
                            if (Files.isDirectory(subPath)) {
                                SourceLibrary subLib = new SourceLibrary();
                                subLib.setPath(subPath);
                                subDirectories.add(subLib);
                            }
                        }
                        // add in reverse order
                        subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
                        // DirectoryStream gives no defined order, so the names are sorted
                        // ascending first and then reversed to descending.
                        Collections.reverse(subDirectories);
                        for (SourceLibrary subLib : subDirectories) {
                            app.getLibraries().put(libKey + "/" + subLib.getPath().getFileName(),
                                    subLib);
                        }
                    }
                } else {
                    // standard library - add to alias map
                    app.getLibraries().put(libKey, lib);
                }
            }
            app.setDevelop(appConf.isDevelop());

            // standard should always be appended!
            app.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
            // The whitelist and rpgle objects read from YAML are assigned directly. The data
            // source load that follows sees the finished library map, kokos-dsl-master included.
            app.setServiceWhitelist(appConf.getServiceWhitelist());
            app.setRpgle(appConf.getRpgle());
            // load data sources
            app.setDataSources(DataSourceConfigurationManager.load(app.getLibraries()));
            // authentication configuration
            if (appConf.getAuthentication() != null) {
                // Runs only when the YAML has an authentication section; otherwise the App keeps
                // whatever authentication it starts with.
                AppAuthentication authentication = getAppAuthentication(appConf);
                app.setAuthentication(authentication);
            }
            // navigation configuration
            if (appConf.getNavigation() != null) {
                AppNavigation navigation = new AppNavigation();
                // Only these three navigation flags are copied across.
                navigation.setUseAdditionalColumns(appConf.getNavigation().useAdditionalColumns());
                navigation.setUseToolbarState(appConf.getNavigation().useToolbarState());
                navigation.setUseTooltip(appConf.getNavigation().useTooltip());
                app.setNavigation(navigation);
            }
            // put all other configurations as is
            app.setOtherConfigs(appConf.getOtherConfigs());
            // One App is built per key of the apps map, and it keeps that key as its name in the
            // result.
            appMap.put(key, app);
        }

        return appMap;
    }

    /**
     * Copies the flags, user and password into a new AppAuthentication. The custom authentication
     * block is copied only when present, and its service params and buttons are assigned directly
     * rather than rebuilt.
     */
    private static AppAuthentication getAppAuthentication(AppConfiguration appConf) {
        AppAuthentication authentication = new AppAuthentication();
        authentication.setPublic(appConf.getAuthentication().isPublic());
        authentication.setEnvKey(appConf.getAuthentication().isEnvKey());
        authentication.setUser(appConf.getAuthentication().getUser());
        authentication.setPassword(appConf.getAuthentication().getPassword());
        if (appConf.getAuthentication().getCustomAuthentication() != null) {
            AppCustomAuthentication customAuth = new AppCustomAuthentication();
            customAuth.setEnabled(appConf.getAuthentication().getCustomAuthentication().isEnabled());
            customAuth.setServiceName(
                    appConf.getAuthentication().getCustomAuthentication().getServiceName());
            customAuth.setServiceParams(
                    appConf.getAuthentication().getCustomAuthentication().getServiceParams());
            customAuth.setButtons(
                    appConf.getAuthentication().getCustomAuthentication().getButtons());
            authentication.setCustomAuthentication(customAuth);
        }
        return authentication;
    }
}
