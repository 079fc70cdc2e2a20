/*
 * Boots a micro executor from its YAML file and the app definitions, pushing the settings into
 * process-wide singletons. initAt resolves baseDir/<id>/<id>.yaml, writes a default-constructed
 * configuration there if the file is absent, and reads it back. It then copies server values into
 * MicroExecutorBaseConfiguration and Jariko values into KokosRpgleConfiguration. Next it builds
 * deduplicated connection configs for each app, configures a pooled ConnectionProvider with a
 * shutdown hook, optionally starts Jardis, records version metadata and clears the JASRC temporary
 * folder. init delegates to initAt with BASE_DIR as the root.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.ConnectionProvider;
import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.dbnative.sql.ConnectionProviderSqlExtensionsKt;
import com.telbetix.kokos.sdk.configuration.AppsConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.observability.ObservabilityContext;
import com.telbetix.kokos.sdk.rpgle.JardisService;
import com.telbetix.kokos.sdk.rpgle.JarikoLoggerUtils;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.interpreter.FeaturesFactory;
import com.telbetix.rpgparser.interpreter.JarikoVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class.getName());
  /**
   * Default root used by init, under the user's home directory; the field is public and non-final,
   * so changing it affects later init calls.
   */
  public static Path BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos");

  /**
   * Returns the configuration as read from disk; failures before the Jardis step propagate, while
   * a failure to start Jardis is only logged.
   */
  public static <T extends MicroExecutorRpgleConfiguration> T initAt(Path baseDir, String microExecutorId, Class<T> configurationClass, Map<String, String> microExecutorMetadata) throws Exception {
    // A blank id would resolve the config directory to baseDir itself, so it is rejected up front.
    if (microExecutorId == null || microExecutorId.isBlank()) {
      throw new Exception("microExecutorId must be defined");
    }

    Path microExecutorBaseDir = baseDir.resolve(microExecutorId);
    Path microExecutorConfigFilePath = microExecutorBaseDir.resolve(microExecutorId + ".yaml");

    try {
      Files.createDirectories(microExecutorBaseDir);
    } catch (IOException ioException) {
      throw new RuntimeException("Unable to create Kokos base directory", ioException);
    }

    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    // YAML keys that the configuration class does not declare are ignored instead of failing the
    // read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // On first run the defaults are written out and then read back, so the returned object always
    // comes from the file.
    if (!Files.exists(microExecutorConfigFilePath)) {
      mapper.writeValue(microExecutorConfigFilePath.toFile(), configurationClass.getDeclaredConstructor().newInstance());
    }
    T configuration = mapper.readValue(microExecutorConfigFilePath.toUri().toURL(), configurationClass);
    Map<String, App> environmentMap = AppsConfigurationManager.load();

    ObservabilityContext.init(microExecutorId);

    MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId(microExecutorId);
    MicroExecutorBaseConfiguration.getInstance().setTimeoutRequestOnExternalCall(configuration.getServer().getTimeoutRequestOnExternalCall());
    MicroExecutorBaseConfiguration.getInstance().setFunExecutionTimeout(configuration.getServer().getFunExecutionTimeout());
    MicroExecutorBaseConfiguration.getInstance().setFunBatchExecutionTimeout(configuration.getServer().getFunBatchExecutionTimeout());
    MicroExecutorBaseConfiguration.getInstance().setUseVirtualThreads(configuration.getServer().isUseVirtualThreads());
    MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);

    // valueOf is exact and case-sensitive, so a compilationTrigger of demand, or any name other
    // than NEVER, STARTUP or DEMAND, throws IllegalArgumentException and aborts startup.
    KokosRpgleConfiguration.getInstance().setCompilationTrigger(CompilationTrigger.valueOf(configuration.getJariko().getCompilationTrigger()));
    KokosRpgleConfiguration.getInstance().setProgramCacheEnabled(configuration.getJariko().getEnableProgramCache());
    KokosRpgleConfiguration.getInstance().setJarikoLogConfig(JarikoLoggerUtils.getInstance().getJarikoLoggingConfiguration());

    // Debugging information follows whether Jardis is enabled, and profiling follows the traces
    // flag; both are set on top of the options built from the YAML options section.
    Options op = configuration.getJariko().getOptions().toOptions();
    op.setDebuggingInformation(configuration.getJardis().isEnabled());
    op.setProfilingSupport(configuration.getJariko().getTraces().isTracingEnabled());
    KokosRpgleConfiguration.getInstance().setJarikoOptions(op);
    KokosRpgleConfiguration.getInstance().setJarikoTraces(configuration.getJariko().getTraces());
    KokosRpgleConfiguration.getInstance().enableJarikoFeatures(configuration.getJariko().getFeatures());

    MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);
    // Build and deduplicate ConnectionConfigs for every scope.
    Map<String, List<ConnectionConfig>> connectionConfigMap = new LinkedHashMap<>();
    // Each app's libraries and data sources are expanded into connection configs, and entries that
    // share the same database settings are then collapsed.
    for (String key : environmentMap.keySet()) {
      List<ConnectionConfig> configs = TableConfigurationManager.load(
        environmentMap.get(key).getLibraries(),
        environmentMap.get(key).getDataSources()
      );
      connectionConfigMap.put(key, deduplicateConnectionConfigs(configs));
    }
    Map<String, DBNativeAccessConfig> reloadConfigMap = new LinkedHashMap<>();
    for (Map.Entry<String, List<ConnectionConfig>> entry : connectionConfigMap.entrySet()) {
      List<ConnectionConfig> configs = entry.getValue();
      // Apps with no connection configs get no scope; each app that has some is registered under
      // its own key and under the key plus -user, so app a yields scopes a and a-user sharing one
      // config object.
      if (!configs.isEmpty()) {
        DBNativeAccessConfig reloadConfig = new DBNativeAccessConfig(configs, JarikoLoggerUtils.getInstance().getReloadLogger());
        // Same config for both scope keys.
        reloadConfigMap.put(entry.getKey(),           reloadConfig);
        reloadConfigMap.put(entry.getKey() + "-user", reloadConfig);
      }
    }
    // Configure the connection pool and register a shutdown hook that closes it.
    if (!reloadConfigMap.isEmpty()) {
      AutoCloseable poolRegistry = ConnectionProviderSqlExtensionsKt
        .configureWithPool(com.telbetix.dbnative.ConnectionProvider.INSTANCE, reloadConfigMap);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try { poolRegistry.close(); } catch (Exception ignored) {}
      }));
    }

    // Jardis failures are logged and swallowed, so the executor still starts without it.
    if (configuration.getJardis().isEnabled()) {
      try {
        JardisConfiguration jardisConfig = configuration.getJardis();
        JardisService.setJardisConfiguration(
          jardisConfig.getPort(),
          jardisConfig.getShutdownPort(),
          jardisConfig.getShutdownPassword()
        );
        JardisService.getInstance().start();
      } catch (Exception e) {
        LOGGER.error("Cannot start Jardis", e);
      }
    }

    JarikoVersion jv = FeaturesFactory.INSTANCE.getJarikoVersionVersion();
    // Stored as the version and the revision separated by a comma and a space.
    MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().put("Jariko", String.format("%s, %s", jv.getVersion(), jv.getRevision()));

    if (microExecutorMetadata != null) {
      // Caller metadata is applied after the Jariko entry, so a caller key named Jariko replaces
      // it.
      MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().putAll(microExecutorMetadata);
    }

    // Clears leftover JASRC content from the shared temporary directory at every startup.
    SourceManager.cleanupFolderRecursively(MicroExecutorBaseConfiguration.BASE_TMP_DIR, "JASRC");

    return configuration;
  }

  /**
   * Removes fileName-specific duplicates from a list of ConnectionConfig objects.
   *
   * Configs are grouped by their DB fields (URL/user/password/driver/impl/properties/pool config).
   * In each group only the entry with the wildcard fileName "*" is kept, if there is one;
   * otherwise the whole group is kept.
   */
  private static List<ConnectionConfig> deduplicateConnectionConfigs(List<ConnectionConfig> configs) {
    // groupingBy compares the seven-field lists element by element and collects them into a map
    // with no ordering guarantee, so the output order across groups may differ from the input
    // order.
    return configs.stream()
      .collect(Collectors.groupingBy(c ->
        Arrays.asList(c.getUrl(), c.getUser(), c.getPassword(), c.getDriver(), c.getImpl(), c.getProperties(), c.getPoolConfig())
      ))
      .values().stream()
      .flatMap(group -> {
        // Example: configs with fileName *, A and B on the same database collapse to the * entry
        // alone; with only A and B, both are kept; if several carry *, the first in list order
        // survives.
        Optional<ConnectionConfig> wildcard = group.stream()
          .filter(c -> "*".equals(c.getFileName()))
          .findFirst();
        return wildcard.isPresent()
          ? Collections.singletonList(wildcard.get()).stream()
          : group.stream();
      })
      .collect(Collectors.toList());
  }

  /**
   * Convenience form of initAt rooted at BASE_DIR.
   */
  public static <T extends MicroExecutorRpgleConfiguration> T init(String microExecutorId, Class<T> configurationClass, Map<String, String> microExecutorMetadata) throws Exception {
    return initAt(BASE_DIR, microExecutorId, configurationClass, microExecutorMetadata);
  }
}
