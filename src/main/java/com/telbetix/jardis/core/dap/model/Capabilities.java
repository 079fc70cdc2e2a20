/*
 * Holds the feature flags and option arrays that a debug adapter reports, and serves as the body
 * type of InitializeResponse. It is a plain bean: each field has exactly one getter and one
 * setter, with no logic, validation or cross-checks between fields. Boolean flags are primitives
 * that start false, so any feature whose setter is never called is reported as unsupported. The
 * four array fields start null rather than empty. Their accessors pass the same array reference in
 * and out without copying.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Information about the capabilities of a debug adapter.
 */
public class Capabilities {
    /**
     * When true, the client ends configuration with configurationDone, the request modelled by
     * ConfigurationDoneRequest and Command.configurationDone. Left false, that request is not to
     * be expected.
     */
    private boolean supportsConfigurationDoneRequest;
    /**
     * The three breakpoint flags are independent fields, so turning on conditional breakpoints
     * implies neither hit-conditional nor function breakpoint support.
     */
    private boolean supportsFunctionBreakpoints;
    private boolean supportsConditionalBreakpoints;
    private boolean supportsHitConditionalBreakpoints;
    /**
     * Pairs with Command.evaluate and EvaluateRequest, and tells the client it may evaluate
     * expressions for hover display.
     */
    private boolean supportsEvaluateForHovers;
    /**
     * Filters offered for exception breakpoints. The field is null until set, and a null array and
     * an empty array are each kept exactly as given.
     */
    private ExceptionBreakpointsFilter[] exceptionBreakpointFilters;
    private boolean supportsStepBack;
    /**
     * Pairs with Command.setVariable; left false, the client is told not to offer editing of
     * variable values.
     */
    private boolean supportsSetVariable;
    private boolean supportsRestartFrame;
    private boolean supportsGotoTargetsRequest;
    private boolean supportsStepInTargetsRequest;
    private boolean supportsCompletionsRequest;
    /**
     * Characters that trigger completion, meaningful together with supportsCompletionsRequest;
     * null until set.
     */
    private String[] completionTriggerCharacters;
    private boolean supportsModulesRequest;
    /**
     * Extra columns for module listings, which go with supportsModulesRequest; null until set.
     */
    private ColumnDescriptor[] additionalModuleColumns;
    /**
     * Each entry is a ChecksumAlgorithm constant (MD5, SHA1, SHA256 or timestamp); null until set.
     */
    private ChecksumAlgorithm[] supportedChecksumAlgorithms;
    private boolean supportsRestartRequest;
    private boolean supportsExceptionOptions;
    private boolean supportsValueFormattingOptions;
    private boolean supportsExceptionInfoRequest;
    /**
     * Spelled with "support" rather than "supports", and the accessors below keep that spelling,
     * so property names derived from either match it. It decides whether the terminate-debuggee
     * choice described for Command.disconnect can be offered.
     */
    private boolean supportTerminateDebuggee;
    /**
     * Uses the same "support" spelling as supportTerminateDebuggee, kept alike in the field and
     * accessor names.
     */
    private boolean supportSuspendDebuggee;
    /**
     * When true, the client may fetch stack frames through Command.stackTrace in pages rather than
     * all at once.
     */
    private boolean supportsDelayedStackTraceLoading;
    private boolean supportsLoadedSourcesRequest;
    /**
     * Flags support for log points, breakpoints that log a message instead of stopping.
     */
    private boolean supportsLogPoints;
    private boolean supportsTerminateThreadsRequest;
    private boolean supportsSetExpression;
    private boolean supportsTerminateRequest;
    private boolean supportsDataBreakpoints;
    /**
     * Memory read, memory write and disassembly are separate flags, so each must be turned on by
     * itself.
     */
    private boolean supportsReadMemoryRequest;
    private boolean supportsWriteMemoryRequest;
    private boolean supportsDisassembleRequest;
    /**
     * When true, the client may send cancel for requests that are still running.
     */
    private boolean supportsCancelRequest;
    /**
     * The flag that BreakpointLocationsRequest depends on; while it is false, the client is not to
     * send breakpointLocations.
     */
    private boolean supportsBreakpointLocationsRequest;
    private boolean supportsClipboardContext;
    /**
     * Relates to Command.next and Command.stepIn: when true, the client may ask those steps to
     * move by statement, line or instruction.
     */
    private boolean supportsSteppingGranularity;
    private boolean supportsInstructionBreakpoints;
    /**
     * Gates filter options, the per-filter conditions that build on exceptionBreakpointFilters.
     */
    private boolean supportsExceptionFilterOptions;

    /**
     * Every boolean flag below has this same pair: an is-prefixed getter that returns the field
     * and a setter that overwrites it, with no side effects or notification.
     */
    public boolean isSupportsConfigurationDoneRequest() {
        return supportsConfigurationDoneRequest;
    }

    public void setSupportsConfigurationDoneRequest(boolean supportsConfigurationDoneRequest) {
        this.supportsConfigurationDoneRequest = supportsConfigurationDoneRequest;
    }

    public boolean isSupportsFunctionBreakpoints() {
        return supportsFunctionBreakpoints;
    }

    public void setSupportsFunctionBreakpoints(boolean supportsFunctionBreakpoints) {
        this.supportsFunctionBreakpoints = supportsFunctionBreakpoints;
    }

    public boolean isSupportsConditionalBreakpoints() {
        return supportsConditionalBreakpoints;
    }

    public void setSupportsConditionalBreakpoints(boolean supportsConditionalBreakpoints) {
        this.supportsConditionalBreakpoints = supportsConditionalBreakpoints;
    }

    public boolean isSupportsHitConditionalBreakpoints() {
        return supportsHitConditionalBreakpoints;
    }

    public void setSupportsHitConditionalBreakpoints(boolean supportsHitConditionalBreakpoints) {
        this.supportsHitConditionalBreakpoints = supportsHitConditionalBreakpoints;
    }

    public boolean isSupportsEvaluateForHovers() {
        return supportsEvaluateForHovers;
    }

    public void setSupportsEvaluateForHovers(boolean supportsEvaluateForHovers) {
        this.supportsEvaluateForHovers = supportsEvaluateForHovers;
    }

    /**
     * Returns the stored array itself, so writing into its elements changes what this Capabilities
     * reports.
     */
    public ExceptionBreakpointsFilter[] getExceptionBreakpointFilters() {
        return exceptionBreakpointFilters;
    }

    /**
     * Keeps the caller's array reference, so later edits by the caller show through; passing null
     * returns the field to its starting value.
     */
    public void setExceptionBreakpointFilters(ExceptionBreakpointsFilter[] exceptionBreakpointFilters) {
        this.exceptionBreakpointFilters = exceptionBreakpointFilters;
    }

    public boolean isSupportsStepBack() {
        return supportsStepBack;
    }

    public void setSupportsStepBack(boolean supportsStepBack) {
        this.supportsStepBack = supportsStepBack;
    }

    public boolean isSupportsSetVariable() {
        return supportsSetVariable;
    }

    public void setSupportsSetVariable(boolean supportsSetVariable) {
        this.supportsSetVariable = supportsSetVariable;
    }

    public boolean isSupportsRestartFrame() {
        return supportsRestartFrame;
    }

    public void setSupportsRestartFrame(boolean supportsRestartFrame) {
        this.supportsRestartFrame = supportsRestartFrame;
    }

    public boolean isSupportsGotoTargetsRequest() {
        return supportsGotoTargetsRequest;
    }

    public void setSupportsGotoTargetsRequest(boolean supportsGotoTargetsRequest) {
        this.supportsGotoTargetsRequest = supportsGotoTargetsRequest;
    }

    public boolean isSupportsStepInTargetsRequest() {
        return supportsStepInTargetsRequest;
    }

    public void setSupportsStepInTargetsRequest(boolean supportsStepInTargetsRequest) {
        this.supportsStepInTargetsRequest = supportsStepInTargetsRequest;
    }

    public boolean isSupportsCompletionsRequest() {
        return supportsCompletionsRequest;
    }

    public void setSupportsCompletionsRequest(boolean supportsCompletionsRequest) {
        this.supportsCompletionsRequest = supportsCompletionsRequest;
    }

    /**
     * Shares the live array in the same way as getExceptionBreakpointFilters, or returns null if
     * it was never set.
     */
    public String[] getCompletionTriggerCharacters() {
        return completionTriggerCharacters;
    }

    public void setCompletionTriggerCharacters(String[] completionTriggerCharacters) {
        this.completionTriggerCharacters = completionTriggerCharacters;
    }

    public boolean isSupportsModulesRequest() {
        return supportsModulesRequest;
    }

    public void setSupportsModulesRequest(boolean supportsModulesRequest) {
        this.supportsModulesRequest = supportsModulesRequest;
    }

    public ColumnDescriptor[] getAdditionalModuleColumns() {
        return additionalModuleColumns;
    }

    /**
     * Stores the reference without copying, like the other array setters.
     */
    public void setAdditionalModuleColumns(ColumnDescriptor[] additionalModuleColumns) {
        this.additionalModuleColumns = additionalModuleColumns;
    }

    public ChecksumAlgorithm[] getSupportedChecksumAlgorithms() {
        return supportedChecksumAlgorithms;
    }

    /**
     * Accepts any ChecksumAlgorithm array, duplicates included; nothing here filters or sorts it.
     */
    public void setSupportedChecksumAlgorithms(ChecksumAlgorithm[] supportedChecksumAlgorithms) {
        this.supportedChecksumAlgorithms = supportedChecksumAlgorithms;
    }

    public boolean isSupportsRestartRequest() {
        return supportsRestartRequest;
    }

    public void setSupportsRestartRequest(boolean supportsRestartRequest) {
        this.supportsRestartRequest = supportsRestartRequest;
    }

    public boolean isSupportsExceptionOptions() {
        return supportsExceptionOptions;
    }

    public void setSupportsExceptionOptions(boolean supportsExceptionOptions) {
        this.supportsExceptionOptions = supportsExceptionOptions;
    }

    public boolean isSupportsValueFormattingOptions() {
        return supportsValueFormattingOptions;
    }

    public void setSupportsValueFormattingOptions(boolean supportsValueFormattingOptions) {
        this.supportsValueFormattingOptions = supportsValueFormattingOptions;
    }

    public boolean isSupportsExceptionInfoRequest() {
        return supportsExceptionInfoRequest;
    }

    public void setSupportsExceptionInfoRequest(boolean supportsExceptionInfoRequest) {
        this.supportsExceptionInfoRequest = supportsExceptionInfoRequest;
    }

    public boolean isSupportTerminateDebuggee() {
        return supportTerminateDebuggee;
    }

    public void setSupportTerminateDebuggee(boolean supportTerminateDebuggee) {
        this.supportTerminateDebuggee = supportTerminateDebuggee;
    }

    public boolean isSupportSuspendDebuggee() {
        return supportSuspendDebuggee;
    }

    public void setSupportSuspendDebuggee(boolean supportSuspendDebuggee) {
        this.supportSuspendDebuggee = supportSuspendDebuggee;
    }

    public boolean isSupportsDelayedStackTraceLoading() {
        return supportsDelayedStackTraceLoading;
    }

    public void setSupportsDelayedStackTraceLoading(boolean supportsDelayedStackTraceLoading) {
        this.supportsDelayedStackTraceLoading = supportsDelayedStackTraceLoading;
    }

    public boolean isSupportsLoadedSourcesRequest() {
        return supportsLoadedSourcesRequest;
    }

    public void setSupportsLoadedSourcesRequest(boolean supportsLoadedSourcesRequest) {
        this.supportsLoadedSourcesRequest = supportsLoadedSourcesRequest;
    }

    public boolean isSupportsLogPoints() {
        return supportsLogPoints;
    }

    public void setSupportsLogPoints(boolean supportsLogPoints) {
        this.supportsLogPoints = supportsLogPoints;
    }

    public boolean isSupportsTerminateThreadsRequest() {
        return supportsTerminateThreadsRequest;
    }

    public void setSupportsTerminateThreadsRequest(boolean supportsTerminateThreadsRequest) {
        this.supportsTerminateThreadsRequest = supportsTerminateThreadsRequest;
    }

    public boolean isSupportsSetExpression() {
        return supportsSetExpression;
    }

    public void setSupportsSetExpression(boolean supportsSetExpression) {
        this.supportsSetExpression = supportsSetExpression;
    }

    public boolean isSupportsTerminateRequest() {
        return supportsTerminateRequest;
    }

    public void setSupportsTerminateRequest(boolean supportsTerminateRequest) {
        this.supportsTerminateRequest = supportsTerminateRequest;
    }

    public boolean isSupportsDataBreakpoints() {
        return supportsDataBreakpoints;
    }

    public void setSupportsDataBreakpoints(boolean supportsDataBreakpoints) {
        this.supportsDataBreakpoints = supportsDataBreakpoints;
    }

    public boolean isSupportsReadMemoryRequest() {
        return supportsReadMemoryRequest;
    }

    public void setSupportsReadMemoryRequest(boolean supportsReadMemoryRequest) {
        this.supportsReadMemoryRequest = supportsReadMemoryRequest;
    }

    public boolean isSupportsWriteMemoryRequest() {
        return supportsWriteMemoryRequest;
    }

    public void setSupportsWriteMemoryRequest(boolean supportsWriteMemoryRequest) {
        this.supportsWriteMemoryRequest = supportsWriteMemoryRequest;
    }

    public boolean isSupportsDisassembleRequest() {
        return supportsDisassembleRequest;
    }

    public void setSupportsDisassembleRequest(boolean supportsDisassembleRequest) {
        this.supportsDisassembleRequest = supportsDisassembleRequest;
    }

    public boolean isSupportsCancelRequest() {
        return supportsCancelRequest;
    }

    public void setSupportsCancelRequest(boolean supportsCancelRequest) {
        this.supportsCancelRequest = supportsCancelRequest;
    }

    public boolean isSupportsBreakpointLocationsRequest() {
        return supportsBreakpointLocationsRequest;
    }

    public void setSupportsBreakpointLocationsRequest(boolean supportsBreakpointLocationsRequest) {
        this.supportsBreakpointLocationsRequest = supportsBreakpointLocationsRequest;
    }

    public boolean isSupportsClipboardContext() {
        return supportsClipboardContext;
    }

    public void setSupportsClipboardContext(boolean supportsClipboardContext) {
        this.supportsClipboardContext = supportsClipboardContext;
    }

    public boolean isSupportsSteppingGranularity() {
        return supportsSteppingGranularity;
    }

    public void setSupportsSteppingGranularity(boolean supportsSteppingGranularity) {
        this.supportsSteppingGranularity = supportsSteppingGranularity;
    }

    public boolean isSupportsInstructionBreakpoints() {
        return supportsInstructionBreakpoints;
    }

    public void setSupportsInstructionBreakpoints(boolean supportsInstructionBreakpoints) {
        this.supportsInstructionBreakpoints = supportsInstructionBreakpoints;
    }

    public boolean isSupportsExceptionFilterOptions() {
        return supportsExceptionFilterOptions;
    }

    public void setSupportsExceptionFilterOptions(boolean supportsExceptionFilterOptions) {
        this.supportsExceptionFilterOptions = supportsExceptionFilterOptions;
    }
}
