package com.telbetix.jardis.core.dap.model;

/**
 * Most constants use name() as the command text. Only constants built with an explicit string use
 * a different value.
 */
public enum Command {

    initialize,
    launch,
    attach,
    breakpointLocations,
    setBreakpoints,
    configurationDone,
    threads,
    stackTrace, // Stack trace request; value of command field is 'stackTrace'.

    /**
     * The 'evaluate' request is sent from client to debugger adapter in order to evaluate an expression.
     */
    evaluate,

    /**
     * The <code>disconnect</code> request is sent from the client to the debug adapter in order to stop debugging.
     * It asks the debug adapter to disconnect from the debuggee and to terminate the debug adapter.
     * If the debuggee has been started with the &lt;launch&gt; request, the &lt;disconnect&gt; request terminates
     * the debuggee.
     * If the 'attach' request was used to connect to the debuggee, &lt;disconnect&gt; does not
     * terminate the debuggee.
     * This behavior can be controlled with the 'terminate debuggee' argument (if supported by the
     * debug adapter).
     */
    disconnect,

    next,
    stepIn,
    /**
     * getSerializedValue returns "continue" for this constant. name() and toString() still give
     * "_continue".
     */
    _continue("continue"), // 'continue' is a keyword in Java, so use a different name for the constant

    scopes,
    variables,
    setVariable,
    source
    ;

    private final String serializedValue;

    /**
     * A null value means the constant's own name is used.
     */
    Command(String serializedValue) {
        this.serializedValue = serializedValue;
    }

    Command() {
        this(null);
    }

    /**
     * Use this, not toString(), when building command text. Only this method maps _continue to
     * "continue".
     */
    public String getSerializedValue() {
        return serializedValue == null ? name() : serializedValue;
    }
}
