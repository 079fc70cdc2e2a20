/*
 * Holds a micro executor's process-wide settings in one lazily created instance: its id, timeout
 * values, the virtual-thread flag, the apps by id, descriptive metadata and the three standard
 * data sources. The data sources and the metadata are built once, on the first getInstance call,
 * from environment variables through DataSourceConfigurationManager. The other fields keep their
 * defaults until a setter runs. ExecutionContextManager resolves apps through getApps.
 */
package com.telbetix.kokos.sdk.configuration;

import com.telbetix.kokos.sdk.Metadata;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class MicroExecutorBaseConfiguration {
    /**
     * Resolved from the user.home system property when the class loads, so a home of /home/k gives
     * /home/k/etc/kokos, with tmp beneath it.
     */
    public static final Path BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos");
    public static final Path BASE_TMP_DIR = BASE_DIR.resolve("tmp");

    private String microExecutorId;
    private int timeoutRequestOnExternalCall = 30000;
    private int funExecutionTimeout = 300000;
    private int funBatchExecutionTimeout = 7200000;
    private boolean useVirtualThreads = true;
    /**
     * Null until setApps is called, so getApps returns null before then.
     */
    private Map<String, App> apps;
    private final Map<String, String> microExecutorMetadata;
    private final RelationalDatabaseDataSource dataRelationalDBDataSource;
    private final KeyValueDatabaseDataSource dataKeyValueDBDataSource;
    private final DocumentDatabaseDataSource dataDocumentDBDataSource;

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static MicroExecutorBaseConfiguration instance = null;

    public static MicroExecutorBaseConfiguration getInstance() {
        if(instance == null) {
            instance = new MicroExecutorBaseConfiguration();
        }
        return instance;
    }

    private MicroExecutorBaseConfiguration() {
        dataRelationalDBDataSource = DataSourceConfigurationManager.getStandardRelationalDBDataSource();
        dataKeyValueDBDataSource = DataSourceConfigurationManager.getStandardKeyValueDBDataSource();
        dataDocumentDBDataSource = DataSourceConfigurationManager.getStandardDocumentDBDataSource();

        microExecutorMetadata = new HashMap<>();
        microExecutorMetadata.put("Java", "21");
        // Stored as "version, revision". The "Data Version" entry is present only when APP_VERSION
        // is set.
        microExecutorMetadata.put("Data SDK", String.format("%s, %s", Metadata.VERSION, Metadata.REVISION));
        String appVersion = System.getenv("APP_VERSION");
        if(appVersion != null) {
            microExecutorMetadata.put("Data Version", appVersion);
        }

    }

    public String getMicroExecutorId() {
        return microExecutorId;
    }

    public void setMicroExecutorId(String microExecutorId) {
        this.microExecutorId = microExecutorId;
    }

    public int getTimeoutRequestOnExternalCall() {
        return timeoutRequestOnExternalCall;
    }

    public void setTimeoutRequestOnExternalCall(int timeoutRequestOnExternalCall) {
        this.timeoutRequestOnExternalCall = timeoutRequestOnExternalCall;
    }

    public Map<String, App> getApps() {
        return apps;
    }

    public void setApps(Map<String, App> apps) {
        this.apps = apps;
    }

    public void setFunExecutionTimeout(int funExecutionTimeout) {
        this.funExecutionTimeout = funExecutionTimeout;
    }

    public int getFunExecutionTimeout() {
        return funExecutionTimeout;
    }

    public int getFunBatchExecutionTimeout() {
        return funBatchExecutionTimeout;
    }

    public void setFunBatchExecutionTimeout(int funBatchExecutionTimeout) {
        this.funBatchExecutionTimeout = funBatchExecutionTimeout;
    }

    public void setUseVirtualThreads(boolean useVirtualThreads) {
        this.useVirtualThreads = useVirtualThreads;
    }

    public boolean getUseVirtualThreads() {
        return useVirtualThreads;
    }

    public RelationalDatabaseDataSource getDataRelationalDBDataSource() {
        return dataRelationalDBDataSource;
    }

    public KeyValueDatabaseDataSource getDataKeyValueDBDataSource() {
        return dataKeyValueDBDataSource;
    }

    public DocumentDatabaseDataSource getDataDocumentDBDataSource() {
        return dataDocumentDBDataSource;
    }

    /**
     * Returns the same object as getDataKeyValueDBDataSource, and getDocumentDBDataSource likewise
     * matches getDataDocumentDBDataSource, so each pair is interchangeable.
     */
    public KeyValueDatabaseDataSource getKeyValueDBDataSource() {
        return dataKeyValueDBDataSource;
    }

    public DocumentDatabaseDataSource getDocumentDBDataSource() {
        return dataDocumentDBDataSource;
    }

    /**
     * Returns the internal HashMap itself, so entries a caller adds are seen by every later
     * reader.
     */
    public Map<String, String> getMicroExecutorMetadata() {
        return microExecutorMetadata;
    }

    public App getApp(String appKey) {
        return apps.get(appKey);
    }
}
