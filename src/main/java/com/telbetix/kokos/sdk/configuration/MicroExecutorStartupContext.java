package com.telbetix.kokos.sdk.configuration;

import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpHandler;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What a micro executor starts with: its id and configuration class, and optionally a callback run
 * on the loaded configuration, metadata shown at start, an explicit settings file and handlers
 * that take over paths of the server.
 *
 * @param <T> the micro executor's configuration class
 */
public class MicroExecutorStartupContext<T extends MicroExecutorConfiguration> {

    private final String microExecutorId;
    private final Class<T> configurationClass;
    /**
     * Null unless setCallBackFunction is called. Nothing in this class invokes it.
     */
    private Consumer<T> callBackFunction;
    /**
     * Starts empty. The setter replaces the whole map and accepts null, and the getter returns the
     * live map.
     */
    private Map<String, String> microExecutorMetadata = new HashMap<>();
    private Path settingsFilePath;
    /**
     * Final with no setter, so entries are added through getHandlersOverride. The LinkedHashMap
     * keeps them in the order they were put.
     */
    private final Map<String, HttpHandler> handlersOverride = new LinkedHashMap<>();

    public MicroExecutorStartupContext(String microExecutorId, Class<T> configurationClass) {
        // Neither argument is checked for null.
        this.microExecutorId = microExecutorId;
        this.configurationClass = configurationClass;
    }

    public String getMicroExecutorId() {
        return microExecutorId;
    }

    public Class<T> getConfigurationClass() {
        return configurationClass;
    }

    public Consumer<T> getCallBackFunction() {
        return callBackFunction;
    }

    public void setCallBackFunction(Consumer<T> callBackFunction) {
        this.callBackFunction = callBackFunction;
    }

    public Map<String, String> getMicroExecutorMetadata() {
        return microExecutorMetadata;
    }

    public void setMicroExecutorMetadata(Map<String, String> microExecutorMetadata) {
        this.microExecutorMetadata = microExecutorMetadata;
    }

    public Path getSettingsFilePath() {
        return settingsFilePath;
    }

    public void setSettingsFilePath(Path settingsFilePath) {
        this.settingsFilePath = settingsFilePath;
    }

    /**
     * Handlers by path spec; RestApi maps each one over its own handler of the same path.
     */
    public Map<String, HttpHandler> getHandlersOverride() {
        return handlersOverride;
    }
}
