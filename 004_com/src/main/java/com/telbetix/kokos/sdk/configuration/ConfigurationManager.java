/*
 * Sets up a micro executor from its YAML file and the shared environment definitions. It rejects a
 * null or blank id, makes sure <home>/etc/kokos/<id> exists, writes a default file from the
 * configuration class's no-arg constructor if none exists, then reads the file back. It then loads
 * the environments, stores the id, the timeout and the environments in the
 * MicroExecutorBaseConfiguration singleton, and initializes logging. ServiceCaller relies on this
 * having run, because it reads the executor id from that singleton.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.Environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class ConfigurationManager {

  private static final Path baseDir = Paths.get(System.getProperty("user.home"), "etc", "kokos");

  public static <T extends MicroExecutorConfiguration> T init(
      String microExecutorId, Class<T> configurationClass) throws Exception {

    if (microExecutorId == null || microExecutorId.isBlank())
      throw new Exception("microExecutorId must be defined");

    Path microExecutorBaseDir = baseDir.resolve(microExecutorId);
    // For example, id "me1" gives <home>/etc/kokos/me1/me1.yaml.
    final Path microExecutorConfigFilePath =
        microExecutorBaseDir.resolve(microExecutorId + ".yaml");

    try {
      Files.createDirectories(microExecutorBaseDir);
    } catch (IOException e) {
      throw new RuntimeException("Unable to create Kokos base directory", e);
    }

    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    // YAML keys without a matching field are skipped instead of failing the read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // On first run the defaults are written and then read back like any other file, so the
    // returned object matches what is on disk.
    if (!Files.exists(microExecutorConfigFilePath)) {
      mapper.writeValue(
          microExecutorConfigFilePath.toFile(),
          configurationClass.getDeclaredConstructor().newInstance());
    }

    T configuration =
        mapper.readValue(microExecutorConfigFilePath.toUri().toURL(), configurationClass);

    Map<String, Environment> environmentMap = EnvironmentsConfigurationManager.load();

    // The singleton is only updated after environments load without error; if loading throws, it
    // keeps its previous values.
    MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId(microExecutorId);
    MicroExecutorBaseConfiguration.getInstance()
        .setTimeoutRequestOnExternalCall(configuration.getServer().getTimeoutRequestOnExternalCall());
    MicroExecutorBaseConfiguration.getInstance().setEnvironments(environmentMap);

    LoggerManager.init(microExecutorId);

    return configuration;
  }
}
