/*
 * Jackson-bound server section of the micro executor configuration file, with each field mapped to
 * the YAML key of the same name. A field keeps the default below when its key is absent, and a
 * newly written default file contains these values. ConfigurationManager.init reads only
 * timeoutRequestOnExternalCall, funExecutionTimeout and useVirtualThreads from this section into
 * MicroExecutorBaseConfiguration. The other settings are held only on this object.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServerConfiguration {

    @JsonProperty("port")
    private int port = 8001;

    @JsonProperty("idleTimeout")
    private int idleTimeout = 30000;

    /**
     * Same default as MicroExecutorBaseConfiguration, so the shared value matches whether or not
     * the key is present.
     */
    @JsonProperty("timeoutRequestOnExternalCall")
    private int timeoutRequestOnExternalCall = 30000;

    @JsonProperty("maxThreads")
    private int maxThreads = 200;

    /**
     * Also mirrored in MicroExecutorBaseConfiguration, with the same default of true.
     */
    @JsonProperty("useVirtualThreads")
    private boolean useVirtualThreads = true;

    /**
     * Copied into MicroExecutorBaseConfiguration by init; both defaults are 300000.
     */
    @JsonProperty("funExecutionTimeout")
    private int funExecutionTimeout = 300000;

    /**
     * Not among the values init copies into the singleton.
     */
    @JsonProperty("funBatchExecutionTimeout")
    private int funBatchExecutionTimeout = 7200000;

    @JsonProperty("handleXForwarded")
    private boolean handleXForwarded = false;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getTimeoutRequestOnExternalCall() {
        return timeoutRequestOnExternalCall;
    }

    public void setTimeoutRequestOnExternalCall(int timeoutRequestOnExternalCall) {
        this.timeoutRequestOnExternalCall = timeoutRequestOnExternalCall;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public boolean isUseVirtualThreads() {
        return useVirtualThreads;
    }

    public void setUseVirtualThreads(boolean useVirtualThreads) {
        this.useVirtualThreads = useVirtualThreads;
    }

    public void setFunExecutionTimeout(int funExecutionTimeout) {
        this.funExecutionTimeout = funExecutionTimeout;
    }

    public int getFunExecutionTimeout() {
        return this.funExecutionTimeout;
    }

    public void setFunBatchExecutionTimeout(int funBatchExecutionTimeout) {
        this.funBatchExecutionTimeout = funBatchExecutionTimeout;
    }

    public int getFunBatchExecutionTimeout() {
        return this.funBatchExecutionTimeout;
    }

    public void setHandleXForwarded(boolean handleXForwarded) {
        this.handleXForwarded = handleXForwarded;
    }

    public boolean isHandleXForwarded() {
        return handleXForwarded;
    }

}
