/*
 * Carries what the client sends with the initialize request: its identity, the adapter it targets,
 * its locale, how it expresses lines, columns and paths, and which optional client features it
 * supports. It is a plain bean with one getter and one setter per field, and toString is its only
 * other logic. String fields start null and boolean fields start false, so anything the client
 * omits reads as absent or unsupported.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Argument to <b>initialize</b> request.
 *
 * @see InitializeRequest
 */
public class InitializeRequestArguments {
	
    /**
     * Free-form identity strings, null when the client does not send them.
     */
    private String clientID;
    private String clientName;
    /**
     * Identifies the adapter the client meant to start; nothing here checks it.
     */
    private String adapterID;
    /**
     * Locale kept as a string, for example "en-US", and not parsed or validated here.
     */
    private String locale;
    private boolean linesStartAt1;
    /**
     * Same convention for columns: column 5 under true is column 4 under false.
     */
    private boolean columnsStartAt1;
    /**
     * Path format kept as a plain string; no set of values is enforced here.
     */
    private String pathFormat;
    /**
     * Client feature flags that tell the adapter what the client can handle, for example
     * supportsVariablePaging for paged results from Command.variables.
     */
    private boolean supportsVariableType;
    private boolean supportsVariablePaging;
    private boolean supportsRunInTerminalRequest;
    private boolean supportsMemoryReferences;
    private boolean supportsProgressReporting;
    private boolean supportsInvalidatedEvent;
    private boolean supportsMemoryEvent;

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getAdapterID() {
        return adapterID;
    }

    public void setAdapterID(String adapterID) {
        this.adapterID = adapterID;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isLinesStartAt1() {
        return linesStartAt1;
    }

    public void setLinesStartAt1(boolean linesStartAt1) {
        this.linesStartAt1 = linesStartAt1;
    }

    public boolean isColumnsStartAt1() {
        return columnsStartAt1;
    }

    public void setColumnsStartAt1(boolean columnsStartAt1) {
        this.columnsStartAt1 = columnsStartAt1;
    }

    public String getPathFormat() {
        return pathFormat;
    }

    public void setPathFormat(String pathFormat) {
        this.pathFormat = pathFormat;
    }

    public boolean isSupportsVariableType() {
        return supportsVariableType;
    }

    public void setSupportsVariableType(boolean supportsVariableType) {
        this.supportsVariableType = supportsVariableType;
    }

    public boolean isSupportsVariablePaging() {
        return supportsVariablePaging;
    }

    public void setSupportsVariablePaging(boolean supportsVariablePaging) {
        this.supportsVariablePaging = supportsVariablePaging;
    }

    public boolean isSupportsRunInTerminalRequest() {
        return supportsRunInTerminalRequest;
    }

    public void setSupportsRunInTerminalRequest(boolean supportsRunInTerminalRequest) {
        this.supportsRunInTerminalRequest = supportsRunInTerminalRequest;
    }

    public boolean isSupportsMemoryReferences() {
        return supportsMemoryReferences;
    }

    public void setSupportsMemoryReferences(boolean supportsMemoryReferences) {
        this.supportsMemoryReferences = supportsMemoryReferences;
    }

    public boolean isSupportsProgressReporting() {
        return supportsProgressReporting;
    }

    public void setSupportsProgressReporting(boolean supportsProgressReporting) {
        this.supportsProgressReporting = supportsProgressReporting;
    }

    public boolean isSupportsInvalidatedEvent() {
        return supportsInvalidatedEvent;
    }

    public void setSupportsInvalidatedEvent(boolean supportsInvalidatedEvent) {
        this.supportsInvalidatedEvent = supportsInvalidatedEvent;
    }

    public boolean isSupportsMemoryEvent() {
        return supportsMemoryEvent;
    }

    public void setSupportsMemoryEvent(boolean supportsMemoryEvent) {
        this.supportsMemoryEvent = supportsMemoryEvent;
    }

    /**
     * Lists every field as name=value in declaration order. Strings sit in single quotes and
     * booleans do not, so clientID "ide" shows as clientID='ide', and a null string prints as
     * 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "InitializeRequestArguments{" +
                "clientID='" + clientID + '\'' +
                ", clientName='" + clientName + '\'' +
                ", cadapterID='" + adapterID + '\'' +
                ", locale='" + locale + '\'' +
                ", llinesStartAt1=" + linesStartAt1 +
                ", columnsStartAt1=" + columnsStartAt1 +
                ", pathFormat='" + pathFormat + '\'' +
                ", supportsVariableType=" + supportsVariableType +
                ", supportsVariablePaging=" + supportsVariablePaging +
                ", supportsRunInTerminalRequest=" + supportsRunInTerminalRequest +
                ", supportsMemoryReferences=" + supportsMemoryReferences +
                ", supportsProgressReporting=" + supportsProgressReporting +
                ", supportsInvalidatedEvent=" + supportsInvalidatedEvent +
                ", supportsMemoryEvent=" + supportsMemoryEvent +
                '}';
    }
}
