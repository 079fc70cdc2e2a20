/*
 * Holds process-wide settings in a lazily created singleton: the base directories, the micro
 * executor id, the timeouts, the virtual-thread flag, the app map and metadata.
 * ConfigurationManager.init fills it. Until then the timeouts and the flag keep defaults equal to
 * ServerConfiguration's, and the apps are null. The two standard data sources are built when the
 * instance is constructed, so their environment variables are read at that point.
 */
package com.telbetix.kokos.sdk.configuration;

import com.telbetix.kokos.sdk.Metadata;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class MicroExecutorBaseConfiguration {

    public static final Path BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos");
    /**
     * The tmp subdirectory under BASE_DIR; nothing here creates it.
     */
    public static final Path BASE_TMP_DIR = BASE_DIR.resolve("tmp");

    /**
     * Set on the first getInstance call and returned unchanged afterwards.
     */
    private static MicroExecutorBaseConfiguration instance = null;

    private String microExecutorId;
    /**
     * Defaults here match ServerConfiguration's, so readers see the same values whether or not
     * init has run.
     */
    private int timeoutRequestOnExternalCall = 30000;
    private int funExecutionTimeout = 300000;
    private boolean useVirtualThreads = true;
    /**
     * Stays null until ConfigurationManager.init calls setApps.
     */
    private Map<String, App> apps;

    private Map<String, String> microExecutorMetadata = new HashMap<>();

    /**
     * Field initialisers run before the constructor body, so both standard sources exist even
     * before init.
     */
    private final KeyValueDatabaseDataSource dataKeyValueDBDataSource = DataSourceConfigurationManager
            .getStandardKeyValueDBDataSource();
    private final DocumentDatabaseDataSource dataDocumentDBDataSource = DataSourceConfigurationManager
            .getStandardDocumentDBDataSource();

    // Private constructor to prevent external instantiation
    private MicroExecutorBaseConfiguration() {
        this.microExecutorMetadata = new HashMap<>();
        // Default entries that ConfigurationManager.init overwrites with caller metadata of the
        // same key.
        this.microExecutorMetadata.put("Java", "21");
        this.microExecutorMetadata.put("Data SDK", String.format("%s, %s", Metadata.VERSION, Metadata.REVISION));
    }

    public static MicroExecutorBaseConfiguration getInstance() {
        if (instance == null) {
            instance = new MicroExecutorBaseConfiguration();
        }
        return instance;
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

    /**
     * Receives the map from AppsConfigurationManager.load and keeps the reference as given.
     */
    public void setApps(Map<String, App> apps) {
        this.apps = apps;
    }

    public void setFunExecutionTimeout(int funExecutionTimeout) {
        this.funExecutionTimeout = funExecutionTimeout;
    }

    public int getFunExecutionTimeout() {
        return funExecutionTimeout;
    }

    public void setUseVirtualThreads(boolean useVirtualThreads) {
        this.useVirtualThreads = useVirtualThreads;
    }

    public boolean getUseVirtualThreads() {
        return useVirtualThreads;
    }

    public KeyValueDatabaseDataSource getDataKeyValueDBDataSource() {
        return dataKeyValueDBDataSource;
    }

    public DocumentDatabaseDataSource getDataDocumentDBDataSource() {
        return dataDocumentDBDataSource;
    }

    /**
     * Returns the live map; ConfigurationManager.init adds the caller's entries to it through this
     * getter.
     */
    public Map<String, String> getMicroExecutorMetadata() {
        return microExecutorMetadata;
    }

}
