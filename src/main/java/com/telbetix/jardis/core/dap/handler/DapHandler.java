/*
 * Declares one method per debug-adapter-protocol command that DapChannelCallback dispatches, each
 * defaulting to a new, empty response of that command's type. An implementation overrides only the
 * commands it supports; for the rest the channel still reports success, because any non-null
 * return is marked successful. A method fails a request by throwing HandlingRequestError or any
 * other exception, which the channel turns into a failed response carrying the exception's text.
 * The Context passed to init is the channel itself, used to send events and read request
 * attributes.
 */
package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.Handler;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsResponse;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneResponse;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.ContinueResponse;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.DisconnectResponse;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.EvaluateResponse;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchResponse;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.NextResponse;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.ScopesResponse;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsResponse;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SetVariableResponse;
import com.telbetix.jardis.core.dap.model.SourceArguments;
import com.telbetix.jardis.core.dap.model.SourceResponse;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceResponse;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.StepInResponse;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;

public interface DapHandler extends Handler<Context> {

    /**
     * The default advertises no capabilities and sends no initialized event;
     * DapHandlersUtils.createInitializeResponse builds a response with both.
     */
    default InitializeResponse onInitialize(InitializeRequestArguments arguments) throws HandlingRequestError {
        return new InitializeResponse();
    }

    default AttachResponse onAttach(AttachRequestArguments arguments) throws HandlingRequestError {
        return new AttachResponse();
    }

    /**
     * By the time this runs, the channel has already started a dapRun session from the same
     * request; onAttach likewise follows a dapAttach session start.
     */
    default LaunchResponse onLaunch(LaunchRequestArguments arguments) throws HandlingRequestError {
        return new LaunchResponse();
    }

    default BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments) throws HandlingRequestError {
        return new BreakpointLocationsResponse();
    }

    default SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments) throws HandlingRequestError {
        return new SetBreakpointsResponse();
    }

    default ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments) throws HandlingRequestError {
        return new ConfigurationDoneResponse();
    }

    /**
     * Takes no arguments because the channel calls it without reading the request's arguments.
     */
    default ThreadsResponse onThreads() throws HandlingRequestError {
        return new ThreadsResponse();
    }

    /**
     * Dispatched for the stackTrace command despite the different spelling of the method name.
     */
    default StackTraceResponse onStacktrace(StackTraceArguments arguments) throws HandlingRequestError{
        return new StackTraceResponse();
    }

    default EvaluateResponse onEvaluate(EvaluateArguments arguments) throws HandlingRequestError {
        return new EvaluateResponse();
    }

    /**
     * Called only after the channel's shutdown callback has already run.
     */
    default DisconnectResponse onDisconnect(DisconnectArguments arguments) throws HandlingRequestError {
        return new DisconnectResponse();
    }

    default NextResponse onNext(NextArguments arguments) throws HandlingRequestError {
        return new NextResponse();
    }

    default StepInResponse onStepIn(StepInArguments arguments) throws HandlingRequestError {
        return new StepInResponse();
    }

    /**
     * Dispatched for the continue command, which the channel maps to Command._continue.
     */
    default ContinueResponse onContinue(ContinueArguments arguments) throws HandlingRequestError {
        return new ContinueResponse();
    }

    default ScopesResponse onScopes(ScopesArguments arguments) throws HandlingRequestError {
        return new ScopesResponse();
    }

    default VariablesResponse onVariables(VariablesArguments arguments) throws HandlingRequestError{
        return new VariablesResponse();
    }

    default SetVariableResponse onSetVariable(SetVariableArguments arguments) throws HandlingRequestError{
        return new SetVariableResponse();
    }

    default SourceResponse onSource(SourceArguments arguments) throws HandlingRequestError {
        return new SourceResponse();
    }

}
