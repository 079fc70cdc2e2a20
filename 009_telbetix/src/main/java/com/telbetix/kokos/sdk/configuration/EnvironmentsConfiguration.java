/*
 * Holds the default environment setup that the loader writes to YAML when no file exists, and the
 * shape it reads back. There are three maps: named config folders, named source libraries, and
 * environments that refer to both by key. The constructor fills each map with three standard
 * entries. An environment's lists must use keys that exist in the configs and libs maps, because
 * the loader looks them up by name.
 */
package com.telbetix.kokos.sdk.configuration;

import com.telbetix.kokos.sdk.model.Environment;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EnvironmentsConfiguration {

    /**
     * Config entries are keyed by environment name, and each default path ends in a folder with
     * the same name. For example, the test key points to a folder named standard-test under the
     * home config folder.
     */
    private Map<String, ConfigConfiguration> configs = new HashMap<>();
    private Map<String, LibraryConfiguration> libs;
    private Map<String, EnvironmentConfiguration> environments;

    public EnvironmentsConfiguration() {
        ConfigConfiguration stdConfigProd = new ConfigConfiguration();
        Path stdConfPathProd = Paths.get(System.getProperty("user.home"), "etc", "kokos", "configs", "standard");
        stdConfigProd.setPath(stdConfPathProd.toString());

        ConfigConfiguration stdConfigTest = new ConfigConfiguration();
        Path stdConfPathTest = Paths.get(System.getProperty("user.home"), "etc", "kokos", "configs", "standard-test");
        stdConfigTest.setPath(stdConfPathTest.toString());

        ConfigConfiguration stdConfigUser = new ConfigConfiguration();
        Path stdConfPathUser = Paths.get(System.getProperty("user.home"), "etc", "kokos", "configs", "standard-user");
        stdConfigUser.setPath(stdConfPathUser.toString());

        configs.put(Environment.STD_ENV_PROD, stdConfigProd);
        configs.put(Environment.STD_ENV_TEST, stdConfigTest);
        configs.put(Environment.STD_ENV_USER, stdConfigUser);

        this.libs = new HashMap<>();
        LibraryConfiguration stdLibraryProd = new LibraryConfiguration();
        Path stdLibraryProdPath = Paths.get(System.getProperty("user.home"), "etc", "kokos", "libs", "kokos-dsl-master");
        stdLibraryProd.setPath(stdLibraryProdPath.toString());
        stdLibraryProd.setRepo("https://git.example/team/dsl-library");

        LibraryConfiguration stdLibraryTest = new LibraryConfiguration();
        Path stdLibraryTestPath = Paths.get(System.getProperty("user.home"), "etc", "kokos", "libs", "kokos-dsl-develop");
        stdLibraryTest.setPath(stdLibraryTestPath.toString());
        stdLibraryTest.setRepo("https://git.example/team/dsl-library");

        LibraryConfiguration stdLibraryUser = new LibraryConfiguration();
        // This path is not under the home folder and keeps the ${RUNTIME.USER} placeholder as
        // literal text. The loader passes every library path through VariableManager.resolve
        // before use.
        Path stdLibraryUserPath = Paths.get("/users-workspace", "${RUNTIME.USER}", "libs", "kokos-dsl");
        stdLibraryUser.setPath(stdLibraryUserPath.toString());
        stdLibraryUser.setRepo("https://git.example/team/dsl-library");

        this.libs.put("kokos-dsl-master", stdLibraryProd);
        this.libs.put("kokos-dsl-develop", stdLibraryTest);
        this.libs.put("kokos-dsl-user", stdLibraryUser);

        this.environments = new HashMap<>();
        EnvironmentConfiguration stdEnvProd = new EnvironmentConfiguration();
        // The production environment lists no configs or libraries of its own. The loader adds the
        // standard config and the master DSL library to every environment afterwards.
        stdEnvProd.setConfigs(new ArrayList<>());
        stdEnvProd.setLibs(new ArrayList<>());

        EnvironmentConfiguration stdEnvTest = new EnvironmentConfiguration();
        stdEnvTest.setConfigs(Arrays.asList(Environment.STD_ENV_TEST));
        stdEnvTest.setLibs(Arrays.asList("kokos-dsl-develop"));

        EnvironmentConfiguration stdEnvUser = new EnvironmentConfiguration();
        stdEnvUser.setConfigs(Arrays.asList(Environment.STD_ENV_USER));
        stdEnvUser.setLibs(Arrays.asList("kokos-dsl-user"));
        // Only the user environment is marked as develop; the other two keep the default false.
        stdEnvUser.setDevelop(true);

        this.environments.put(Environment.STD_ENV_PROD, stdEnvProd);
        this.environments.put(Environment.STD_ENV_TEST, stdEnvTest);
        this.environments.put(Environment.STD_ENV_USER, stdEnvUser);
    }

    public Map<String, ConfigConfiguration> getConfigs() {
        return configs;
    }

    /**
     * When the file is read, the mapper runs the constructor first. A map missing from the YAML
     * therefore keeps the defaults above, and a map present in the file replaces them whole.
     */
    public void setConfigs(Map<String, ConfigConfiguration> configs) {
        this.configs = configs;
    }

    public Map<String, LibraryConfiguration> getLibs() {
        return libs;
    }

    public void setLibs(Map<String, LibraryConfiguration> libs) {
        this.libs = libs;
    }

    public Map<String, EnvironmentConfiguration> getEnvironments() {
        return environments;
    }

    public void setEnvironments(Map<String, EnvironmentConfiguration> environments) {
        this.environments = environments;
    }
}
