package com.telbetix.kokos.sdk.model;

import java.util.List;

/**
 * A flux script, SCP_A11/&lt;name&gt;.yaml in an app library: its FUNs and its setup.
 */
public class Loa11Script {

    private List<String> fun;
    private FluxSetup fluxSetup;

    public List<String> getFun() {
        return fun;
    }

    public void setFun(List<String> fun) {
        this.fun = fun;
    }

    public FluxSetup getFluxSetup() {
        return fluxSetup;
    }

    public void setFluxSetup(FluxSetup fluxSetup) {
        this.fluxSetup = fluxSetup;
    }
}
