/*
 * Bridges a debug-adapter-protocol client channel to a DapHandler. Each JSON payload is parsed
 * into a request, and its command name is mapped to a Command constant. The request's arguments
 * are converted with Gson to the command's argument class and passed to the matching handler
 * method. The handler's result or failure becomes a response carrying the command, the request's
 * seq and a success flag, sent back through the ChannelCallbackHelper. onInit must run first, and
 * this object also serves as the handler's Context.
 */
package com.telbetix.jardis.core.dap.handler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telbetix.jardis.core.AuthenticationError;
import com.telbetix.jardis.core.ChannelCallback;
import com.telbetix.jardis.core.ChannelCallbackHelper;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.Command;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.Event;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.Request;
import com.telbetix.jardis.core.dap.model.Response;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SourceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.VariablesArguments;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DapChannelCallback implements ChannelCallback<DapHandler>, Context {

    /**
     * Set in onInit; used to send responses and events and to read the configuration.
     */
    private ChannelCallbackHelper channelCallbackHelper;
    private DapHandler protocolHandler;
    private static final Logger LOGGER = LoggerFactory.getLogger(DapChannelCallback.class);
    /**
     * Set by clientShutdowining and invoked when a disconnect request arrives, before the
     * handler's onDisconnect.
     */
    private Consumer<ChannelCallback> onClientShutdowning;

    /**
     * Exposed through getRequestAttributes and cleared at the start of each request, so entries
     * live from one request through its response and any post-response events, until the next
     * payload arrives.
     */
    private final Map requestAttibutes = new HashMap();

    public DapChannelCallback() {
    }

    @Override
    public void onInit(ChannelCallbackHelper channelCallbackHelper, DapHandler debugAdapterHandler) {
        this.channelCallbackHelper = channelCallbackHelper;
        this.protocolHandler = debugAdapterHandler;
        // Hands this object to the handler as its Context, so the handler can later send events
        // and read request attributes.
        this.protocolHandler.init(this);
    }

    @Override
    public void cleanup() {
        this.protocolHandler.cleanup();
    }

    @Override
    public void handleReceivedPayload(String payload) throws IOException {

        LOGGER.debug("handle payload: {}", payload);

        JsonElement receivedPayload = JsonParser.parseString(payload);

        // The payload is parsed once into a tree and read twice: here as a Request for command and
        // seq, and below for its raw arguments.
        Request request = new Gson().fromJson(receivedPayload, Request.class);
        String command = request.getCommand();

        LOGGER.info("Processing command {}", command);

        // Kept as a JsonElement so invokeCommand can convert it to whichever argument class the
        // command needs; null when the request has no arguments member.
        JsonElement arguments = receivedPayload.getAsJsonObject().get("arguments"); // TODO check if use getAsJsonObjuect is ok !!!!!!!!

        Response response = null;
        Throwable error = null;
        try {
            requestAttibutes.clear();
            // continue is a Java keyword, so its enum constant is _continue and is mapped by hand;
            // an unknown name makes Command.valueOf throw, which is caught below and becomes a
            // failed response.
            response = invokeCommand(command.equals("continue") ? Command._continue : Command.valueOf(command), arguments);
        } catch (Throwable e) {
            LOGGER.error("Error on processing payload: " + payload, e);
            error = e;
        }

        // A null response is always reported as failed, with a message only when an exception
        // caused it; a handler throwing HandlingRequestError("no session") yields success=false
        // and that exception's toString as message.
        if (response == null) {
            response = new Response();
            response.setSuccess(false);
            if (error != null) {
                response.setMessage(error.toString());
            }
        } else {
            response.setSuccess(true);
        }

        response.setCommand(command);
        response.setRequest_seq(request.getSeq());
        response.setType("response");
        // Sending before doAfterResponse makes events queued there, such as the initialized event,
        // reach the client after their response; the hook is skipped when an exception occurred.
        channelCallbackHelper.sendPayload(response);
        if (error == null) {
            response.doAfterResponse.run();
        }
    }

    @Override
    public void clientShutdowining(Consumer<ChannelCallback> onClientShutdowning) {
        this.onClientShutdowning = onClientShutdowning;
    }

    /**
     * Each case converts params with a new Gson into that command's argument class; threads takes
     * none.
     */
    private Response invokeCommand(Command command, JsonElement params) throws HandlingRequestError, AuthenticationError {

        switch (command) {
            case initialize:
                return protocolHandler.onInitialize(new Gson().fromJson(params, InitializeRequestArguments.class));
            case attach:
                AttachRequestArguments attachRequestArguments = new Gson().fromJson(params, AttachRequestArguments.class);
                // The session is started before onAttach so the handler can use it, built from the
                // raw JSON object and the workspace folders; launch does the same with dapRun.
                protocolHandler.startJardisSession(JardisUtils.createJardisSession(params.getAsJsonObject(),
                        JardisSession.SessionType.dapAttach,
                        attachRequestArguments.getWorkspaceFolders()));
                return protocolHandler.onAttach(attachRequestArguments);
            case launch:
                LaunchRequestArguments launchRequestArguments = new Gson().fromJson(params, LaunchRequestArguments.class);
                protocolHandler.startJardisSession(JardisUtils.createJardisSession(params.getAsJsonObject(),
                        JardisSession.SessionType.dapRun,
                        launchRequestArguments.getWorkspaceFolders()));
                return protocolHandler.onLaunch(launchRequestArguments);
            case breakpointLocations:
                return protocolHandler.onBreakpointLocations(new Gson().fromJson(params, BreakpointLocationsArguments.class));
            case setBreakpoints:
                return protocolHandler.onSetBreakpoints(new Gson().fromJson(params, SetBreakpointsArguments.class));
            case configurationDone:
                return protocolHandler.onConfigurationDone(new Gson().fromJson(params, ConfigurationDoneArguments.class));
            case stackTrace:
                return protocolHandler.onStacktrace(new Gson().fromJson(params, StackTraceArguments.class));
            case evaluate:
                return protocolHandler.onEvaluate(new Gson().fromJson(params, EvaluateArguments.class));
            case next:
                return protocolHandler.onNext(new Gson().fromJson(params, NextArguments.class));
            case stepIn:
                return protocolHandler.onStepIn(new Gson().fromJson(params, StepInArguments.class));
            case _continue:
                return protocolHandler.onContinue(new Gson().fromJson(params, ContinueArguments.class));
            case disconnect:
                // The shutdown callback runs before onDisconnect, so it still happens if the
                // handler then throws.
                onClientShutdowning.accept(this);
                return protocolHandler.onDisconnect(new Gson().fromJson(params, DisconnectArguments.class));
            case scopes:
                return protocolHandler.onScopes(new Gson().fromJson(params, ScopesArguments.class));
            case threads:
                return protocolHandler.onThreads();
            case variables:
                return protocolHandler.onVariables(new Gson().fromJson(params, VariablesArguments.class));
            case setVariable:
                return protocolHandler.onSetVariable(new Gson().fromJson(params, SetVariableArguments.class));
            case source:
                return protocolHandler.onSource(new Gson().fromJson(params, SourceArguments.class));
            default:
                // Reached for enum constants without a case here; the exception becomes a failed
                // response in handleReceivedPayload.
                throw new RuntimeException(command + " not handled");
        }
    }

    @Override
    public void sendEvent(Event event) throws IOException {
        LOGGER.info("sendEvent: {}", event.getEvent());
        LOGGER.debug("event:{}", event);
        channelCallbackHelper.sendPayload(event);
    }

    @Override
    public Map getRequestAttributes() {
        return requestAttibutes;
    }

    @Override
    public JardisConfiguration getJardisConfiguration() {
        return this.channelCallbackHelper.getConfiguration();
    }

    @Override
    public String toString() {
        return "DapChannelCallback{" +
                "channelCallbackHelper=" + channelCallbackHelper +
                ", protocolHandler=" + protocolHandler +
                ", onClientShutdowning=" + onClientShutdowning +
                ", requestAttibutes=" + requestAttibutes +
                '}';
    }
}
