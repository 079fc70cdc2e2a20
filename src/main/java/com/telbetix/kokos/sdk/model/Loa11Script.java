package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a script of Model LOA11
 */
public class Loa11Script {

    /**
     * The list and the setup start non-null, so getFlowSetup works on a script read from JSON that
     * has no "setup" key.
     */
    @JsonProperty("fun")
    private List<String> fun = new ArrayList<>();
    @JsonProperty("setup")
    private Loa11Setup setup = new Loa11Setup();

    public void setFun(List<String> fun) {
        this.fun = fun;
    }

    public List<String> getFun() {
        return this.fun;
    }

    public void setSetup(Loa11Setup setup) {
        this.setup = setup;
    }

    public Loa11Setup getSetup() {
        return this.setup;
    }

    /**
     * Converts the script in a flow Setup
     * @return the flow setup corresponding to the script setup
     */
    public FlowSetup getFlowSetup() {
        FlowSetup flowSetup = new FlowSetup();

        // Calling setSetup(null) first makes this line throw NullPointerException.
        flowSetup.setRetry(this.setup.isRetry());
        flowSetup.setStopOnError(this.setup.isStopOnError());

        return flowSetup;

    }

}
