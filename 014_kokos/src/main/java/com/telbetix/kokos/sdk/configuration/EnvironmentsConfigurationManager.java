package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.EnvironmentAuthentication;
import com.telbetix.kokos.sdk.model.EnvironmentCustomAuthentication;
import com.telbetix.kokos.sdk.model.SourceLibrary;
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

public class EnvironmentsConfigurationManager {
    public static final String ENVIRONMENTS_CONFIG_FILE = "environments.yaml";

    public static Map<String, Environment> load() throws Exception {

        Files.createDirectories(MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs"));
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Extra keys in the YAML are ignored rather than failing the whole load.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        Path environmentsConfigurationPath = MicroExecutorBaseConfiguration.BASE_DIR.resolve(ENVIRONMENTS_CONFIG_FILE);
        // On first run a default configuration is written so that the readValue below always has a
        // file to parse; its contents are whatever EnvironmentsConfiguration holds by default.
        if (!Files.exists(environmentsConfigurationPath)) {
            EnvironmentsConfiguration environmentsConfiguration = new EnvironmentsConfiguration();
            mapper.writeValue(environmentsConfigurationPath.toFile(), environmentsConfiguration);
        }
        EnvironmentsConfiguration environmentsConfiguration = mapper.readValue(environmentsConfigurationPath.toUri().toURL(), EnvironmentsConfiguration.class);
        Map<String, SourceLibrary> libraryMap = new HashMap<>();
        environmentsConfiguration.getLibs().forEach((key, libConfig) -> {
            SourceLibrary lib = new SourceLibrary();
            // The configured path may hold variables; they are resolved once here, so every
            // environment sharing this library sees the same resolved path.
            lib.setPath(Paths.get(VariableManager.resolve(libConfig.getPath())));
            lib.setRepo(libConfig.getRepo());
            libraryMap.put(key, lib);
        });
        Map<String, Environment> environmentMap = new HashMap<>();
        for (String key : environmentsConfiguration.getEnvironments().keySet()) {
            EnvironmentConfiguration envConf = environmentsConfiguration.getEnvironments().get(key);
            Environment env = new Environment();
            // A key missing from libraryMap gives a null lib, which skips the expansion and is
            // stored as a null entry by the else branch.
            for (String libKey : envConf.getLibs()) {
                SourceLibrary lib = libraryMap.get(libKey);
                if(lib != null && lib.getPath().toString().endsWith("/*")) {
                    // A path ending in "/*" expands to every subdirectory of its parent
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(lib.getPath().getParent())) {
                        List<SourceLibrary> subDirectories = new ArrayList<>();
                        for (Path path : stream) {
                            // Plain files in the parent folder are skipped, and the created
                            // sub-libraries carry only a path, with no repo.
                            if (Files.isDirectory(path)) {
                                SourceLibrary subLib = new SourceLibrary();
                                subLib.setPath(path);
                                subDirectories.add(subLib);
                            }
                        }
                        // Subdirectories are sorted by name, since the stream order is unspecified
                        // by the file system, and added in reverse name order.
                        subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
                        Collections.reverse(subDirectories);
                        for(SourceLibrary subLib : subDirectories) {
                            // Each subdirectory gets its own key, for example libKey "apps" with
                            // subdirectory "billing" becomes "apps/billing".
                            env.getLibraries().put(libKey+"/"+subLib.getPath().getFileName(), subLib);
                        }
                    }
                } else {
                    env.getLibraries().put(libKey, lib);
                }
            }
            env.setDevelop(envConf.isDevelop());
            // Added after the environment's own libraries, so it replaces any entry of the same
            // key; it is null if the libs section does not define it.
            env.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
            env.setRpgle(envConf.getRpgle());
            // Data sources are loaded only after the library set is complete, since they are
            // derived from it.
            env.setDataSources(DataSourceConfigurationManager.load(env.getLibraries()));
            // Authentication is copied field by field only when configured; otherwise the
            // environment keeps its default.
            if(envConf.getAuthentication() != null) {
                EnvironmentAuthentication authentication = new EnvironmentAuthentication();
                authentication.setPublic(envConf.getAuthentication().isPublic());
                authentication.setUser(envConf.getAuthentication().getUser());
                authentication.setPassword(envConf.getAuthentication().getPassword());
                if(envConf.getAuthentication().getCustomAuthentication() != null) {
                    EnvironmentCustomAuthentication customAuth = new EnvironmentCustomAuthentication();
                    customAuth.setEnabled(envConf.getAuthentication().getCustomAuthentication().isEnabled());
                    customAuth.setServiceName(envConf.getAuthentication().getCustomAuthentication().getServiceName());
                    customAuth.setServiceParams(envConf.getAuthentication().getCustomAuthentication().getServiceParams());
                    authentication.setCustomAuthentication(customAuth);
                }
                env.setAuthentication(authentication);
            }
            environmentMap.put(key, env);
        }
        SourceLibrary sandboxLibrary = new SourceLibrary();
        // The "${RUNTIME.USER}" segment is kept literally in the path, because it is not passed
        // through VariableManager here.
        sandboxLibrary.setPath(Paths.get(System.getProperty("user.home"), "/users-workspace", "${RUNTIME.USER}", "libs", "sandbox"));
        // The sandbox has no configured repository, so "-" is set in its place.
        sandboxLibrary.setRepo("-");
        Environment sandboxEnv = new Environment();
        sandboxEnv.setDevelop(true);
        sandboxEnv.getLibraries().put("sandbox", sandboxLibrary);
        sandboxEnv.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
        sandboxEnv.setDataSources(DataSourceConfigurationManager.load(sandboxEnv.getLibraries()));
        environmentMap.put("sandbox", sandboxEnv);
        return environmentMap;
    }
}
