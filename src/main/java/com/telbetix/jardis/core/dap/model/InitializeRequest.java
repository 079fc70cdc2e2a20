package com.telbetix.jardis.core.dap.model;

/**
 * <p>After debug adapter has started, the client (front end) sends an <b>initialize</b> request to
 * the debug adapter in order to exchange features and do the general setup.</p>
 * <p>Once the debug adapter has responded with its <b>Capabilities</b>, it will send an <b>Initialized</b>
 * event which marks the point in time when the debug adapter is ready to accept configuration requests (e.g.
 * setBreakpoints, setException, setFunctionBreakpoints).</p>
 * <p>Afterwards, the client (front end) signals the end of the configuration with the <b>ConfigurationDone</b>
 * request.</p>
 */
public class InitializeRequest extends Request<InitializeRequestArguments> {

    /**
     * Sets the command field to "initialize". For this constant, toString() and getSerializedValue
     * give the same text, so either works here.
     */
    public InitializeRequest() {
        super();
        this.command = Command.initialize.toString();
    }
}
