package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Execution setup of a data structure: whether a chain of FUNs stops at the first error and
 * whether a failed one is retried.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetup {

    @JsonProperty("stopOnError")
    private boolean stopOnError;

    @JsonProperty("retry")
    private boolean retry;

    public boolean isStopOnError() {
        return stopOnError;
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * Options by component, each a list of attribute maps; for example the "FLU" entry of a flux
     * definition holds StopOnErr.
     */
    @JsonProperty("options")
    private Map<String, List<Map<String, String>>> options;

    public Map<String, List<Map<String, String>>> getOptions() {
        return options;
    }

    public void setOptions(Map<String, List<Map<String, String>>> options) {
        this.options = options;
    }

    /** The setup attributes of each component, by component (e.g. "INP"). */
    @JsonProperty("componentSetup")
    private Map<String, Map<String, String>> componentSetup = new LinkedHashMap<>();

    @JsonProperty("commands")
    private List<TelbetixDataNode> commands = new ArrayList<>();

    public Map<String, Map<String, String>> getComponentSetup() {
        return componentSetup;
    }

    public void setComponentSetup(Map<String, Map<String, String>> componentSetup) {
        this.componentSetup = componentSetup;
    }

    public List<TelbetixDataNode> getCommands() {
        return commands;
    }

    public void setCommands(List<TelbetixDataNode> commands) {
        this.commands = commands;
    }
}
