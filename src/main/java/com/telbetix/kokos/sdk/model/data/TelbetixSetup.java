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

    /**
     * The setup of one component (its attributes), kept as that component's only option entry.
     */
    public void setComponentSetup(String component, Map<String, String> attributes) {
        if (options == null) {
            options = new LinkedHashMap<>();
        }
        options.put(component, new ArrayList<>(List.of(attributes)));
    }

    /** Buttons of the setup (e.g. the commands of a form). */
    private List<TelbetixDataNode> commands;
    private String title;
    private String context;
    private Map<String, String> userSetups;
    private Map<String, String> mdv;
    private TelbetixSetupOperation operations;

    public List<TelbetixDataNode> getCommands() {
        return commands;
    }

    public void setCommands(List<TelbetixDataNode> commands) {
        this.commands = commands;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Map<String, String> getUserSetups() {
        return userSetups;
    }

    public void setUserSetups(Map<String, String> userSetups) {
        this.userSetups = userSetups;
    }

    public Map<String, String> getMdv() {
        return mdv;
    }

    public void setMdv(Map<String, String> mdv) {
        this.mdv = mdv;
    }

    public TelbetixSetupOperation getOperations() {
        return operations;
    }

    public void setOperations(TelbetixSetupOperation operations) {
        this.operations = operations;
    }
}
