/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.execution;

public class Configuration {
    private Options options = new Options();
    private JarikoCallback jarikoCallback = new JarikoCallback();
    private ReloadConfig reloadConfig;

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
}
