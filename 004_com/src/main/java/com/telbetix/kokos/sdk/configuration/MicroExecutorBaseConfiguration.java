/*
 * Holds process-wide executor state: the executor id, the timeout for external calls and the
 * environment map. ConfigurationManager.init fills it and ServiceCaller reads the id, and the one
 * instance is created on the first getInstance call.
 */
package com.telbetix.kokos.sdk.configuration;

import com.telbetix.kokos.sdk.model.Environment;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class MicroExecutorBaseConfiguration {

    /**
     * Resolves to <home>/etc/kokos, the root for executor and environment configuration files.
     */
    public static final Path BASE_DIR =
        Paths.get(System.getProperty("user.home"), "etc", "kokos");

    /**
     * Resolves to <home>/etc/kokos/tmp; nothing here creates it.
     */
    public static final Path BASE_TMP_DIR = BASE_DIR.resolve("tmp");

    private static MicroExecutorBaseConfiguration instance = null;

    /**
     * Null until init sets it; ServiceCaller compares handlers against it to decide local or
     * remote execution.
     */
    private String microExecutorId;
    /**
     * Default 30000, replaced by init with the value from the server configuration.
     */
    private int timeoutRequestOnExternalCall = 30000;
    /**
     * Null until init stores the map loaded by EnvironmentsConfigurationManager.
     */
    private Map<String, Environment> environments;

    private MicroExecutorBaseConfiguration() {}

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

    public Map<String, Environment> getEnvironments() {
        return environments;
    }

    public void setEnvironments(Map<String, Environment> environments) {
        this.environments = environments;
    }
}
