/*
 * Boots a micro executor from its YAML file. initAt makes the per-id directory, writes a default
 * configuration there if none exists and reads it back. It then pushes server and interpreter
 * settings into the MicroExecutorBaseConfiguration and KokosRpgleConfiguration singletons, builds
 * connection pools from each app's table definitions, optionally starts Jardis, records version
 * metadata and clears leftover JASRC folders. Code that reads those singletons depends on this
 * having run first; init is the same call rooted at BASE_DIR.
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
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.App;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class.getName());
    /**
     * Public and mutable, so its value is read when init is called; by default it is etc/kokos
     * under the user.home directory.
     */
    public static Path BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos");

    public static <T extends MicroExecutorRpgleConfiguration> T initAt(Path baseDir, String microExecutorId, Class<T> configurationClass, Map<String,String> microExecutorMetadata) throws Exception {
        // isBlank also rejects whitespace-only ids, which would otherwise place the file directly
        // in baseDir with the name ".yaml".
        if (microExecutorId == null || microExecutorId.isBlank()) {
            throw new Exception("microExecutorId must be defined");
        }

        // For id ME1 the configuration file becomes baseDir/ME1/ME1.yaml.
        Path microExecutorBaseDir = baseDir.resolve(microExecutorId);
        Path microExecutorConfigFilePath = microExecutorBaseDir.resolve(microExecutorId + ".yaml");
        try {
            // createDirectories also succeeds when the directory already exists, so later starts
            // pass this step.
            Files.createDirectories(microExecutorBaseDir);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to create Kokos base directory", ioe);
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Unknown YAML keys are ignored, so a file with extra fields still loads into
        // configurationClass.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // On the first start only, a default-constructed configuration is serialized so that the
        // read below has a file. An existing file is left as it is, and configurationClass needs a
        // no-argument constructor.
        if (!Files.exists(microExecutorConfigFilePath)) {
            mapper.writeValue(microExecutorConfigFilePath.toFile(), configurationClass.getDeclaredConstructor().newInstance());
        }

        // Even a freshly written default goes through this read, so both paths yield the same
        // deserialized object.
        T configuration = mapper.readValue(microExecutorConfigFilePath.toUri().toURL(), configurationClass);
        Map<String, App> environmentMap = AppsConfigurationManager.load();

        // init KoKos microExecutor
        LoggerManager.init(microExecutorId);
        // ProgramCaller compares registry handlers with this id to decide between local and remote
        // dispatch, and KokosFallbackService tracks funs under it.
        MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId(microExecutorId);
        MicroExecutorBaseConfiguration.getInstance().setTimeoutRequestOnExternalCall(configuration.getServer().getTimeoutRequestOnExternalCall());
        MicroExecutorBaseConfiguration.getInstance().setFunExecutionTimeout(configuration.getServer().getFunExecutionTimeout());
        MicroExecutorBaseConfiguration.getInstance().setFunBatchExecutionTimeout(configuration.getServer().getFunBatchExecutionTimeout());
        MicroExecutorBaseConfiguration.getInstance().setUseVirtualThreads(configuration.getServer().isUseVirtualThreads());
        MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);

        // init KoKos for Jariko
        KokosRpgleConfiguration.getInstance().setCompilationTrigger(CompilationTrigger.valueOf(configuration.getJariko().getCompilationTrigger()));
        // Each value is copied once here, so editing the YAML has no effect until the next start.
        KokosRpgleConfiguration.getInstance().setProgramCacheEnabled(configuration.getJariko().getEnableProgramCache());
        KokosRpgleConfiguration.getInstance().setJarikoLogConfig(JarikoLoggerUtils.getInstance().getJarikoLoggingConfiguration());
        // Setting Jariko Options
        Options op = configuration.getJariko().getOptions().toOptions();
        // Debugging information is on exactly when Jardis is enabled, and profiling support
        // follows the tracing flag. Both override what toOptions produced.
        op.setDebuggingInformation(configuration.getJardis().isEnabled());
        op.setProfilingSupport(configuration.getJariko().getTraces().isTracingEnabled());
        KokosRpgleConfiguration.getInstance().setJarikoOptions(op);
        KokosRpgleConfiguration.getInstance().setJarikoTraces(configuration.getJariko().getTraces());
        // Setting features
        KokosRpgleConfiguration.getInstance().enableJarikoFeatures(configuration.getJariko().getFeatures());
        MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);


        // A LinkedHashMap keeps the apps in the order the environment map iterates them.
        Map<String, List<ConnectionConfig>> connectionConfigMap = new LinkedHashMap<>();
        for(String key : environmentMap.keySet()) {
            List<ConnectionConfig> configs = TableConfigurationManager.load(environmentMap.get(key).getLibraries(), environmentMap.get(key).getDataSources());
            connectionConfigMap.put(key, configs);
        }
        // Each app with configs is a connection scope, also under its "-user" name; the pools close at shutdown.
        Map<String, DBNativeAccessConfig> reloadConfigMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<ConnectionConfig>> entry : connectionConfigMap.entrySet()) {
            // Apps whose load returned no tables get no scope. Both names share one config object,
            // so app SALES yields SALES and SALES-user with the same pool settings.
            if (!entry.getValue().isEmpty()) {
                DBNativeAccessConfig reloadConfig = new DBNativeAccessConfig(entry.getValue(), JarikoLoggerUtils.getInstance().getReloadLogger());
                reloadConfigMap.put(entry.getKey(), reloadConfig);
                reloadConfigMap.put(entry.getKey() + "-user", reloadConfig);
            }
        }
        // When no app has tables, configureWithPool is never called and ConnectionProvider stays
        // unconfigured. ServiceCallerV3 checks this and then runs services without a scope.
        if (!reloadConfigMap.isEmpty()) {
            AutoCloseable poolRegistry = ConnectionProviderSqlExtensionsKt.configureWithPool(ConnectionProvider.INSTANCE, reloadConfigMap);
            // The pool registry is closed at JVM shutdown, and any exception from close is not
            // reported.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { poolRegistry.close(); } catch (Exception ignored) {} }));
        }
        // start Jardis
        if (configuration.getJardis().isEnabled()) {
            try {
                JardisConfiguration jardisConfig = configuration.getJardis();
                // The ports and password are set before getInstance().start(), so start sees them.
                JardisService.setJardisConfiguration(jardisConfig.getPort(), jardisConfig.getShutdownPort(), jardisConfig.getShutdownPassword());
                JardisService.getInstance().start();
            } catch (Exception e) {
                // a failing Jardis start does not stop the initialization
                LOGGER.error("Cannot start Jardis", e);
            }
        }

        JarikoVersion jv = FeaturesFactory.INSTANCE.getJarikoVersionVersion();
        // Stored as "version, revision" under the key Jariko.
        MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().put("Jariko",String.format("%s, %s",jv.getVersion(),jv.getRevision()));
        // A null metadata map is allowed and only skips the merge.
        if(microExecutorMetadata != null) {
            // Provided metadata may override the Jariko version entry
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().putAll(microExecutorMetadata);
        }
        
        // Clean the JASRC folders from the temporary directory
        SourceManager.cleanupFolderRecursively(MicroExecutorBaseConfiguration.BASE_TMP_DIR, "JASRC");
        
        return configuration;

    }

    public static <T extends MicroExecutorRpgleConfiguration> T init(String microExecutorId, Class<T> configurationClass, Map<String,String> microExecutorMetadata) throws Exception {
        // Same as initAt with the default base directory.
        return initAt(BASE_DIR, microExecutorId, configurationClass, microExecutorMetadata);
    }
}
