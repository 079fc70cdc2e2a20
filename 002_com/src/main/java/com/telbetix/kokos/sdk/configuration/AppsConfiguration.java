/*
 * Models the whole apps.yaml document as two maps keyed by name: library definitions and app
 * definitions. The instance initializer fills both with defaults. Jackson runs that initializer
 * before applying the file, and a key present in the YAML replaces the whole default map through
 * its setter. AppsConfigurationManager also writes a fresh instance out as the first apps.yaml.
 */
package com.telbetix.kokos.sdk.configuration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsConfiguration {
    private Map<String, LibraryConfiguration> libs = new HashMap<>();
    /**
     * Assigned in the initializer below. The loader in this document reads only this map, not
     * environments.
     */
    private Map<String, AppConfiguration> apps;

    @Deprecated
    private Map<String, AppConfiguration> environments;

    {
        {
            final LibraryConfiguration stdLibraryProd = new LibraryConfiguration();
            // Resolves to user.home/etc/kokos/libs/kokos-dsl-master; AppsConfigurationManager.load
            // always adds this library to every app under the key "kokos-dsl-master".
            final Path stdLibraryProdPath = Paths.get(System.getProperty("user.home"), "etc",
                    "kokos", "libs", "kokos-dsl-master");
            stdLibraryProd.setPath(stdLibraryProdPath.toString());
            stdLibraryProd.setRepo("https://repo.example/dsl/standard-library");
            final LibraryConfiguration stdLibraryTest = new LibraryConfiguration();
            final Path stdLibraryTestPath = Paths.get(System.getProperty("user.home"), "etc",
                    "kokos", "libs", "kokos-dsl-develop");
            stdLibraryTest.setPath(stdLibraryTestPath.toString());
            stdLibraryTest.setRepo("https://repo.example/dsl/standard-library");
            final LibraryConfiguration stdLibraryUser = new LibraryConfiguration();
            // The ${RUNTIME.USER} segment stays literal here; the manager passes every library
            // path through VariableManager.resolve before use.
            final Path stdLibraryUserPath = Paths.get(System.getProperty("user.home"),
                    "/users-workspace", "${RUNTIME.USER}", "libs", "kokos-dsl");
            stdLibraryUser.setPath(stdLibraryUserPath.toString());
            stdLibraryUser.setRepo("https://repo.example/dsl/standard-library");
            // These keys are the names that the app entries list in their libs.
            libs.put("kokos-dsl-master", stdLibraryProd);
            libs.put("kokos-dsl-develop", stdLibraryTest);
            libs.put("kokos-dsl-user", stdLibraryUser);
        }
        apps = new HashMap<>();
        final AppConfiguration stdEnvProd = new AppConfiguration();
        // Gets an empty list; once the manager adds the master library, "standard" ends up with
        // kokos-dsl-master alone.
        stdEnvProd.setLibs(new ArrayList<>());
        final AppConfiguration stdEnvTest = new AppConfiguration();
        stdEnvTest.setLibs(List.of("kokos-dsl-develop"));
        final AppConfiguration stdEnvUser = new AppConfiguration();
        stdEnvUser.setLibs(List.of("kokos-dsl-user"));
        // Only this default app is marked as develop.
        stdEnvUser.setDevelop(true);
        apps.put("standard", stdEnvProd);
        apps.put("standard-test", stdEnvTest);
        apps.put("standard-user", stdEnvUser);
    }

    public Map<String, LibraryConfiguration> getLibs() {
        return libs;
    }

    public void setLibs(Map<String, LibraryConfiguration> libs) {
        this.libs = libs;
    }

    public Map<String, AppConfiguration> getApps() {
        return apps;
    }

    public void setApps(Map<String, AppConfiguration> apps) {
        this.apps = apps;
    }

    /**
     * @deprecated Use {@link #getApps()}
     */
    @Deprecated
    public Map<String, AppConfiguration> getEnvironments() {
        return environments;
    }

    /**
     * @deprecated Use {@link #setApps(Map)}
     */
    @Deprecated
    public void setEnvironments(Map<String, AppConfiguration> environments) {
        this.environments = environments;
    }

}
