package com.telbetix.kokos.sdk.model;

import java.util.List;

/**
 * Both fields start null and are never given defaults, unlike Loa11Script.
 */
public class Flow {

    /**
     * The list passed in is kept as given, so changes made by the caller show up here.
     */
    private List<String> fun;
    private FlowSetup setup;

    /**
     * Sets flow functions
     *
     * @param fun the functions to be set
     */
    public void setFun(List<String> fun) {
        this.fun = fun;
    }

    /**
     * Sets flow FlowSetup parameters
     *
     * @param setup the FlowSetup parameters to be set
     */
    public void setSetup(FlowSetup setup) {
        this.setup = setup;
    }

    /**
     * Gets flow FlowSetup parameters
     *
     * @return the FlowSetup parameters
     */
    public FlowSetup getSetup() {
        return setup;
    }

    /**
     * Gets flow functions
     *
     * @return the functions
     */
    public List<String> getFun() {
        return fun;
    }

}
