package com.telbetix.kokos.sdk.model;

import java.util.List;

/**
 * A flux: the FUNs to run in order, and how to run them.
 */
public class Flux {

    private List<String> fun;
    private FluxSetup setup;

    public List<String> getFun() {
        return fun;
    }

    public void setFun(List<String> fun) {
        this.fun = fun;
    }

    public FluxSetup getSetup() {
        return setup;
    }

    public void setSetup(FluxSetup setup) {
        this.setup = setup;
    }
}
