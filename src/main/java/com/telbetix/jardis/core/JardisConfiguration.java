/*
 * Holds the server settings: a display name, a logging file, a settings map, and the LSP and DAP
 * handler classes. A channel reads the handler classes when its first payload picks the protocol;
 * a null class makes it fall back to a do-nothing default handler. A transient lookup function
 * gives optional values per key and defaults to finding nothing.
 */
package com.telbetix.jardis.core;

import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandler;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class JardisConfiguration {

    private String name;
    private String loggingFile;
    private Class<? extends LspHandler> lspHandler;
    private Class<? extends DapHandler> dapHandler;
    /**
     * There is no default, so getSettings returns null until a map is set.
     */
    private Map<String, Object> settings;
    /**
     * Fallback lookup that returns an empty Optional for every key.
     */
    private static final Function<String, Optional<Object>> DEFAULT_LAZY_SETTINGS = key -> Optional.empty();
    /**
     * Because the field is transient, Gson skips it. getLazySettings substitutes the fallback, so
     * callers never get null.
     */
    private transient Function<String, Optional<Object>> lazySettings;

    public Class<? extends LspHandler> getLspHandler() {
        return lspHandler;
    }

    public String getName() {
        // A null name falls back to a fixed default, so getName never returns null.
        if (name == null)
            return "JardisServer";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLspHandler(Class<? extends LspHandler> lspHandler) {
        this.lspHandler = lspHandler;
    }

    public void setDapHandler(Class<? extends DapHandler> dapHandler) {
        this.dapHandler = dapHandler;
    }

    public Class<? extends DapHandler> getDapHandler() {
        return dapHandler;
    }

    public String getLoggingFile() {
        return loggingFile;
    }

    public void setLoggingFile(String loggingFile) {
        this.loggingFile = loggingFile;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public Function<String, Optional<Object>> getLazySettings() {
        if (lazySettings == null)
            return DEFAULT_LAZY_SETTINGS;
        return lazySettings;
    }

    public void setLazySettings(Function<String, Optional<Object>> lazySettings) {
        this.lazySettings = lazySettings;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "name=" + name +
                ", loggingFile=" + loggingFile +
                ", lspHandler=" + lspHandler +
                ", dapHandler=" + dapHandler +
                ", settings=" + settings +
                ", lazySettings=" + lazySettings +
                '}';
    }
}
