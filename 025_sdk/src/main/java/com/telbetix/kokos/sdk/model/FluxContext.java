package com.telbetix.kokos.sdk.model;

/**
 * The flux an execution belongs to: its run id and name, how many FUNs it runs and how many have
 * completed. Empty (no id) outside a flux.
 */
public class FluxContext {

    private String fluxId;
    private String fluxName;
    private int funToExecute;
    private int progress;

    public FluxContext() {
    }

    public FluxContext(String fluxId, String fluxName, int funToExecute) {
        this.fluxId = fluxId;
        this.fluxName = fluxName;
        this.funToExecute = funToExecute;
    }

    public String getFluxId() {
        return fluxId;
    }

    public String getFluxName() {
        return fluxName;
    }

    public int getFunToExecute() {
        return funToExecute;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
