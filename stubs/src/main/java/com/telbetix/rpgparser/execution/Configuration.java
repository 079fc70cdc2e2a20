/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.IMemorySliceStorage;

public class Configuration {
    private Options options = new Options();
    private JarikoCallback jarikoCallback = new JarikoCallback();
    private ReloadConfig reloadConfig;
    private IMemorySliceStorage memorySliceStorage;
    private DspfConfig dspfConfig;
    private String defaultActivationGroupName = "*DFTACTGRP";

    public Configuration() {
    }

    public Configuration(IMemorySliceStorage memorySliceStorage, JarikoCallback jarikoCallback, ReloadConfig reloadConfig,
                         DspfConfig dspfConfig, String defaultActivationGroupName, Options options) {
        this.memorySliceStorage = memorySliceStorage;
        this.jarikoCallback = jarikoCallback;
        this.reloadConfig = reloadConfig;
        this.dspfConfig = dspfConfig;
        this.defaultActivationGroupName = defaultActivationGroupName;
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public JarikoCallback getJarikoCallback() {
        return jarikoCallback;
    }

    public void setJarikoCallback(JarikoCallback jarikoCallback) {
        this.jarikoCallback = jarikoCallback;
    }

    public ReloadConfig getReloadConfig() {
        return reloadConfig;
    }

    public void setReloadConfig(ReloadConfig reloadConfig) {
        this.reloadConfig = reloadConfig;
    }

    /** Where programs keep their variables between calls; null keeps none. */
    public IMemorySliceStorage getMemorySliceStorage() {
        return memorySliceStorage;
    }

    public String getDefaultActivationGroupName() {
        return defaultActivationGroupName;
    }
}
