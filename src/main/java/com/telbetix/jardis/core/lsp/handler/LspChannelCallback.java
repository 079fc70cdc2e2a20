/*
 * Connects a JSON-RPC message channel to an LspHandler. Each incoming payload is parsed and
 * matched by its id against requests this side has sent; if none matches, its method is looked up
 * in LspHandledMethod and handed to the handler. Results or exceptions go back as response
 * messages through the ChannelCallbackHelper. Outgoing requests store a response consumer under a
 * generated id until the matching reply arrives. onInit must run before anything else, because it
 * sets the helper and handler that every other path uses. After cleanup, outgoing requests and
 * notifications are dropped.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;
import com.telbetix.jardis.core.AuthenticationError;
import com.telbetix.jardis.core.ChannelCallback;
import com.telbetix.jardis.core.ChannelCallbackHelper;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.NotificationMessage;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.RequestMessage;
import com.telbetix.jardis.core.lsp.model.ResponseError;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCancelParams;
import com.telbetix.jardis.core.lsp.telbetix.model.ReadFileParams;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the channel callback and as the Context given to the handler in onInit, so
 * handler code sends messages and keeps attributes through this same object.
 */
public class LspChannelCallback implements ChannelCallback<LspHandler>, Context {

    private static final Logger LOGGER = LoggerFactory.getLogger(LspChannelCallback.class);

    /**
     * Attribute store behind putAttribute and getAttribute, shared by all handler code for this
     * connection; a put on an existing name replaces the value and returns the old one.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private LspHandler languageServerHandler;
    private ChannelCallbackHelper channelCallbackHelper;
    private Consumer<ChannelCallback> onClientShutdowning;
    /**
     * Response consumers keyed by the "Jardis-N" id of each outgoing request;
     * handleReceivedPayload removes an entry when a payload with that id arrives, and an entry
     * whose reply never arrives stays here.
     */
    private final Map<String, Consumer<ResponseMessage>> pendingRequestMessages = new HashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first id handed out is "Jardis-1".
     */
    private final AtomicInteger requestMessageIdProvider = new AtomicInteger();
    /**
     * Once set, sendRequestMessage and sendNotificationMessage return without sending; nothing
     * here resets it.
     */
    private boolean cleanup = false;

    @Override
    public void onInit(ChannelCallbackHelper channelCallbackHelper, LspHandler languageServerHandler) {
        // Both fields are assigned before handler.init(this), so the handler can already send
        // messages or read the configuration during init.
        this.channelCallbackHelper = channelCallbackHelper;
        this.languageServerHandler = languageServerHandler;
        languageServerHandler.init(this);
    }

    @Override
    public void cleanup() {
        // The flag is raised before the handler cleans up, so any request or notification the
        // handler tries to send while cleaning up is silently dropped.
        cleanup = true;
        languageServerHandler.cleanup();
    }

    @Override
    public void clientShutdowining(Consumer<ChannelCallback> consumer) {
        // The consumer is only stored here; invokeMethod runs it when a shutdown request is
        // dispatched, and a later call replaces an earlier consumer.
        onClientShutdowning = consumer;
    }

    /**
     * Sorts a payload into a reply to one of our own requests or an incoming call. For a call it
     * dispatches to the handler and sends a response, except after a successful notification.
     */
    @Override
    public void handleReceivedPayload(String payload) throws IOException {
        LOGGER.debug("handle payload: {}", payload);

        try {
            JsonElement receivedPayload = JsonParser.parseString(payload);

            // Gson's getAsJsonObject throws if the payload is valid JSON but not an object, and
            // that exception propagates to the caller.
            JsonElement idElement = receivedPayload.getAsJsonObject().get("id");
            String id = null;
            Object responseId = null;

            if (idElement != null) {
                id = idElement.getAsString();
                // The string form is used to look up pending requests, while responseId keeps the
                // client's type for the reply: id 7 gives id "7" and responseId 7L, and id "abc"
                // gives "abc" for both.
                responseId = idElement.isJsonPrimitive() && idElement.getAsJsonPrimitive().isNumber() ? (Object) idElement.getAsLong() : id;
            }

            Consumer<ResponseMessage> responseMessageConsumer;

            // A payload counts as a response only when its id matches a pending outgoing request;
            // remove ensures each consumer runs at most once.
            if (id != null && (responseMessageConsumer = pendingRequestMessages.remove(id)) != null) {
                // It is a response

                ResponseMessage responseMessage = new Gson().fromJson(payload, ResponseMessage.class);

                LOGGER.debug("Consuming response message {} ({})", id, responseMessage);

                // Exceptions thrown by the consumer are not caught here and reach the caller of
                // handleReceivedPayload.
                responseMessageConsumer.accept(responseMessage);

                LOGGER.debug("Response message {} ({}) consumed sucessfully", id, responseMessage);
            } else {
                String calledMethod = receivedPayload.getAsJsonObject().get("method").getAsString();

                LOGGER.debug("Processing method {} ({})", id, calledMethod);

                // Converts the wire name to the enum constant name, for example
                // "textDocument/didOpen" becomes "textdocument_didopen" and "$/cancelRequest"
                // becomes "$_cancelrequest".
                String normalizedMethod = calledMethod.replaceAll("/", "_").toLowerCase();

                LspHandledMethod lspHandledMethod = null;

                try {
                    lspHandledMethod = LspHandledMethod.valueOf(normalizedMethod);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Method {} not found", calledMethod);
                    // Replies with the JSON-RPC "method not found" code; lspHandledMethod stays
                    // null, so the dispatch below is skipped.
                    sendResponseMessage(new HandlingRequestError(-32601, e), responseId);
                }

                if (lspHandledMethod != null) {
                    JsonElement params = receivedPayload.getAsJsonObject().get("params");

                    Object result;

                    try {
                        result = invokeMethod(lspHandledMethod, params);
                    } catch (AuthenticationError e) {
                        // Unlike other failures, an authentication error is answered and then
                        // rethrown as IOException, so the channel layer also sees the failure.
                        sendResponseMessage(e, responseId);

                        throw new IOException(e);
                    } catch (Throwable e) {
                        // Any other throwable becomes the result, and sendResponseMessage turns it
                        // into an error response.
                        result = e;
                    }

                    // A notification that succeeds gets no reply. A failing notification is still
                    // answered with an error response carrying its null id.
                    if (lspHandledMethod.isNotification() && !(result instanceof Throwable)) {
                        LOGGER.debug("Response not sent because notification");
                    } else {
                        sendResponseMessage(result, responseId);

                        if (result instanceof Throwable) {
                            LOGGER.error(((Throwable) result).getMessage(), (Throwable) result);
                        }
                        LOGGER.debug("Sent response {} {}", id, calledMethod);
                    }
                }
                LOGGER.debug("Method {} ({}) processed", id, calledMethod);
            }
        } catch (MalformedJsonException e) {
            LOGGER.error("Received payload: " + payload, e);
            // The exception is logged together with the raw payload, then rethrown unchanged to
            // the channel.
            throw e;
        }
    }

    @Override
    public void publishDiagnosticParams(PublishDiagnosticsParams params) throws IOException {
        sendNotificationMessage("textDocument/publishDiagnostics", params);
    }

    @Override
    public Object putAttribute(String name, Object attribute) {
        return attributes.put(name, attribute);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public String nextId() {
        // Ids are "Jardis-1", "Jardis-2" and so on; the AtomicInteger keeps them distinct even
        // when called from several threads.
        return "Jardis-" + requestMessageIdProvider.incrementAndGet();
    }

    @Override
    public void sendWindowShowMessage(ShowMessageParams params) throws IOException {
        sendNotificationMessage("window/showMessage", params);
    }

    @Override
    public void sendLogMessage(LogMessageParams params) throws IOException {
        sendNotificationMessage("window/logMessage", params);
    }

    /**
     * Sends the message with the throwable's full stack trace appended as an Error-level
     * window/logMessage; a send failure is only logged, so callers never deal with IOException.
     */
    @Override
    public void sendError(String message, Throwable t) {
        LogMessageParams params = new LogMessageParams();
        params.setType(MessageType.Error);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        params.setMessage(message + ". " + sw);
        try {
            sendLogMessage(params);
        } catch (IOException e) {
            LOGGER.error("Error sending error message", e);
        }
    }

    @Override
    public void sendRequestMessage(String method, Object params, Consumer<ResponseMessage> consume) throws IOException {
        LOGGER.debug("sendRequestMessage");
        LOGGER.debug("method:{}, params:{}", method, params);
        // After cleanup the request is neither sent nor registered, so the consumer is never
        // called.
        if (cleanup) {
            LOGGER.debug("Ignoring sendRequestMessage because cleanup");
            return;
        }
        RequestMessage<String, Object> requestMessage = new RequestMessage<>();
        requestMessage.setId(nextId());
        requestMessage.setMethod(method);
        requestMessage.setParams(params);
        // The consumer is stored before the payload goes out, so a reply that arrives at once
        // still finds it.
        pendingRequestMessages.put(requestMessage.getId(), consume);

        channelCallbackHelper.sendPayload(requestMessage);
    }

    @Override
    public JardisConfiguration getJardisConfiguration() {
        return channelCallbackHelper.getConfiguration();
    }

    /**
     * Deserializes params with Gson into the model type for each method and calls the matching
     * handler; notifications return null. A HandlingRequestError raised while handling a
     * notification is reported to the client as a log message and swallowed, while for a request
     * it is rethrown.
     */
    private Object invokeMethod(LspHandledMethod lspHandledMethod, JsonElement params) throws HandlingRequestError, AuthenticationError {
        try {
            switch (lspHandledMethod) {
                case initialize:
                    InitializeParams initializeParams = new Gson().fromJson(params, InitializeParams.class);
                    InitializeResult initializeResult = languageServerHandler.onInitialize(initializeParams);
                    // The session is built from the raw "initializationOptions" object and the
                    // workspace folders after onInitialize has seen the parameters, and it is
                    // started before the InitializeResult is returned as the response.
                    JardisSession jardisSession = JardisUtils.createJardisSession(params.getAsJsonObject().get("initializationOptions").getAsJsonObject(),
                            JardisSession.SessionType.lsp,
                            initializeParams.getWorkspaceFolders());
                    languageServerHandler.startJardisSession(jardisSession);
                    return initializeResult;
                case initialized:
                    languageServerHandler.onInitialized(new Gson().fromJson(params, InitializedParams.class));
                    // it is a notification
                    return null;
                case textdocument_completion:
                    return languageServerHandler.getTextDocumentHandler().onCompletion(new Gson().fromJson(params, CompletionParams.class));
                case completionitem_resolve:
                    return languageServerHandler.getTextDocumentHandler().onCompletionResolve(new Gson().fromJson(params, CompletionItem.class));
                case textdocument_didopen:
                    languageServerHandler.getTextDocumentHandler().onTextDocumentDidOpen(new Gson().fromJson(params, DidOpenTextDocumentParams.class));
                    // it is a notification
                    return null;
                case textdocument_didchange:
                    languageServerHandler.getTextDocumentHandler().onTextDocumentDidChange(new Gson().fromJson(params, DidChangeTextDocumentParams.class));
                    // it is a notification
                    return null;
                case textdocument_didsave:
                    languageServerHandler.getTextDocumentHandler().onTextDocumentDidSave(new Gson().fromJson(params, DidSaveTextDocumentParams.class));
                    // it is a notification
                    return null;
                case textdocument_didclose:
                    languageServerHandler.getTextDocumentHandler().onTextDocumentDidClose(new Gson().fromJson(params, DidCloseTextDocumentParams.class));
                    // it is a notification
                    return null;
                case textdocument_codeaction:
                    return languageServerHandler.getTextDocumentHandler().onTextDocumentCodeAction(new Gson().fromJson(params, CodeActionParams.class));
                case textdocument_documentlink:
                    return languageServerHandler.getTextDocumentHandler().onTextDocumentDocumentLink(new Gson().fromJson(params, DocumentLinkParams.class));
                case documentlink_resolve:
                    return languageServerHandler.getTextDocumentHandler().onDocumentLinkResolve(new Gson().fromJson(params, DocumentLink.class));
                case workspace_didcreatefiles:
                    languageServerHandler.getWorkspaceHandler().onDidCreateFiles(new Gson().fromJson(params, CreateFilesParams.class));
                    return null;
                case workspace_diddeletefiles:
                    languageServerHandler.getWorkspaceHandler().onDidDeleteFiles(new Gson().fromJson(params, DeleteFilesParams.class));
                    return null;
                case workspace_didchangewatchedfiles:
                    languageServerHandler.getWorkspaceHandler().onDidChangeWatchedFiles(new Gson().fromJson(params, DidChangeWatchedFilesParams.class));
                    return null;
                case workspace_didchangeworkspacefolders:
                    languageServerHandler.getWorkspaceHandler().onDidChangeWorkspaceFolders(new Gson().fromJson(params, DidChangeWorkspaceFoldersParams.class));
                    return null;
                case workspace_didrenamefiles:
                    languageServerHandler.getWorkspaceHandler().onDidRenameFiles(new Gson().fromJson(params, RenameFilesParams.class));
                    return null;
                case workspace_executecommand:
                    return languageServerHandler.getWorkspaceHandler().onExecuteCommand(new Gson().fromJson(params, ExecuteCommandParams.class));
                case workspace_willcreatefiles:
                    return languageServerHandler.getWorkspaceHandler().onWillCreateFiles(new Gson().fromJson(params, CreateFilesParams.class));
                case workspace_willdeletefiles:
                    return languageServerHandler.getWorkspaceHandler().onWillDeleteFiles(new Gson().fromJson(params, DeleteFilesParams.class));
                case workspace_willrenamefiles:
                    return languageServerHandler.getWorkspaceHandler().onWillRenameFiles(new Gson().fromJson(params, RenameFilesParams.class));
                case telbetix_readfile:
                    return languageServerHandler.getTelbetixHandler().readFile(new Gson().fromJson(params, ReadFileParams.class));
                case window_workdoneprogress_cancel:
                    languageServerHandler.getWindowHandler().onWorkDoneProgressCancel(new Gson().fromJson(params, WorkDoneProgressCancelParams.class));
                    // it is a notification
                    return null;
                case $_cancelrequest:
                    languageServerHandler.onCancelRequest(new Gson().fromJson(params, CancelParams.class));
                    return null;
                case shutdown:
                    // Shutdown only runs the registered consumer; it then falls through to return
                    // null, so the client gets a response with a null result.
                    if (onClientShutdowning != null) {
                        onClientShutdowning.accept(this);
                    }
                    break;
                default:
                    // Every current LspHandledMethod constant has its own case, so this branch is
                    // reached only by a constant added to the enum without a case here.
                    throw new HandlingRequestError(-32601, "Method: " + lspHandledMethod + " not yet supported");
            }
            return null;

        } catch (HandlingRequestError e) {
            // Only HandlingRequestError is handled here. Other exceptions escape to
            // handleReceivedPayload, which turns them into error responses even for notifications.
            if (lspHandledMethod.isNotification()) {
                LOGGER.error("Error verified on handling notification: {}", lspHandledMethod);
                LOGGER.error(e.getMessage(), e);
                LogMessageParams logMessageParams = new LogMessageParams();
                logMessageParams.setMessage(JardisUtils.getStackTraceAsString(e));
                logMessageParams.setType(MessageType.Error);
                try {
                    sendLogMessage(logMessageParams);
                } catch (IOException e1) {
                    LOGGER.error("Error verified on sendLogMessage: {}", logMessageParams);
                    LOGGER.error(e1.getMessage(), e1);
                }
                // Returning null makes handleReceivedPayload treat the notification as successful,
                // so no response is sent for it.
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Wraps a result or a throwable into a JSON-RPC 2.0 response; unlike the request and
     * notification senders, it does not check the cleanup flag.
     */
    private void sendResponseMessage(Object result, Object id) throws IOException {
        ResponseMessage responseMessage = new ResponseMessage();
        responseMessage.setId(id);
        responseMessage.setJsonrpc("2.0");

        if (result instanceof Throwable) {
            LOGGER.error("Sending error to client", (Throwable) result);

            ResponseError responseError = new ResponseError();
            responseMessage.setError(responseError);

            // Default error code for any throwable that is not a HandlingRequestError; for
            // example, a NullPointerException is sent with code -32001, its message and its stack
            // trace as data.
            int responseErrorCode = -32001;

            if (result instanceof HandlingRequestError) {
                responseErrorCode = ((HandlingRequestError) result).getResponseErrorCode();
            }

            responseError.setCode(responseErrorCode);
            responseError.setMessage(((Throwable) result).getMessage());
            responseError.setData(JardisUtils.getStackTraceAsString((Throwable) result));
        } else {
            // A null result, as returned by shutdown, is still sent as a result rather than as an
            // error.
            responseMessage.setResult(result);
        }

        channelCallbackHelper.sendPayload(responseMessage);
    }

    @Override
    public void sendNotificationMessage(String method, Object params) throws IOException {
        LOGGER.debug("sendNotificationMessage - method:{}, params:{}", method, params);
        if (cleanup) {
            LOGGER.debug("Ignoring sendNotificationMessage because cleanup");
            return;
        }
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.setMethod(method);
        notificationMessage.setParams(params);

        channelCallbackHelper.sendPayload(notificationMessage);
    }

    @Override
    public String toString() {
        return "LspChannelCallback{" +
                "attributes=" + attributes +
                ", languageServerHandler=" + languageServerHandler +
                ", channelCallbackHelper=" + channelCallbackHelper +
                ", onClientShutdowning=" + onClientShutdowning +
                ", pendingRequestMessages=" + pendingRequestMessages +
                ", requestMessageIdProvider=" + requestMessageIdProvider +
                '}';
    }
}
