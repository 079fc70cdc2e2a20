/*
 * Models the root of environments.yaml: named library locations, plus named environments that
 * refer to those libraries by key. The no-argument constructor fills both maps with built-in
 * defaults. EnvironmentsConfigurationManager serialises such a default instance when the file is
 * missing and reads the file back into this class. A map present in the file is passed to its
 * setter and replaces the matching default map as a whole.
 */
package com.telbetix.kokos.sdk.configuration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentsConfiguration {

  /**
   * Library key to location; paths may contain placeholders that the manager resolves later.
   */
  private Map<String, LibraryConfiguration> libs;
  /**
   * Environment name to configuration; each environment's libs list holds keys into libs.
   */
  private Map<String, EnvironmentConfiguration> environments;

  public EnvironmentsConfiguration() {

    // All three default libraries live under the user home directory. The user library's path
    // contains a ${RUNTIME.USER} segment that the manager passes through VariableManager.resolve.
    this.libs = new HashMap<>();
    LibraryConfiguration stdLibraryProd = new LibraryConfiguration();
    Path stdLibraryProdPath =
        Paths.get(System.getProperty("user.home"), "etc", "kokos", "libs", "kokos-dsl-master");
    stdLibraryProd.setPath(stdLibraryProdPath.toString());
    stdLibraryProd.setRepo("https://git.example/org/kokos-dsl");
    LibraryConfiguration stdLibraryTest = new LibraryConfiguration();
    Path stdLibraryTestPath =
        Paths.get(System.getProperty("user.home"), "etc", "kokos", "libs", "kokos-dsl-develop");
    stdLibraryTest.setPath(stdLibraryTestPath.toString());
    stdLibraryTest.setRepo("https://git.example/org/kokos-dsl");
    LibraryConfiguration stdLibraryUser = new LibraryConfiguration();
    Path stdLibraryUserPath =
        Paths.get(System.getProperty("user.home"), "/users-workspace", "${RUNTIME.USER}", "libs", "kokos-dsl");
    stdLibraryUser.setPath(stdLibraryUserPath.toString());
    stdLibraryUser.setRepo("https://git.example/org/kokos-dsl");
    this.libs.put("kokos-dsl-master", stdLibraryProd);
    this.libs.put("kokos-dsl-develop", stdLibraryTest);
    this.libs.put("kokos-dsl-user", stdLibraryUser);

    this.environments = new HashMap<>();
    EnvironmentConfiguration stdEnvProd = new EnvironmentConfiguration();
    // standard lists no libraries of its own; the manager still gives every environment the
    // kokos-dsl-master library.
    stdEnvProd.setLibs(new ArrayList<>());
    EnvironmentConfiguration stdEnvTest = new EnvironmentConfiguration();
    stdEnvTest.setLibs(List.of("kokos-dsl-develop"));
    EnvironmentConfiguration stdEnvUser = new EnvironmentConfiguration();
    stdEnvUser.setLibs(List.of("kokos-dsl-user"));
    // By default only the per-user environment is marked as develop.
    stdEnvUser.setDevelop(true);
    this.environments.put("standard", stdEnvProd);
    this.environments.put("standard-test", stdEnvTest);
    this.environments.put("standard-user", stdEnvUser);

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
