/*
 * Extends the core Context with the calls an LSP handler uses to reach the client: publishing
 * diagnostics, showing and logging messages, reporting errors, sending requests and notifications,
 * plus a string-keyed attribute store and an id source.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;

import java.io.IOException;
import java.util.function.Consumer;

public interface Context extends com.telbetix.jardis.core.Context {

    void publishDiagnosticParams(PublishDiagnosticsParams diagnosticsParams) throws IOException;

    void sendWindowShowMessage(ShowMessageParams params) throws IOException;

    void sendLogMessage(LogMessageParams params) throws IOException;

    /**
     * Unlike the other send methods, this one declares no IOException, so callers need no try
     * block to report a failure.
     */
    void sendError(final String message, final Throwable throwable);

    /**
     * The callback is typed to receive a ResponseMessage for the outgoing request.
     */
    void sendRequestMessage(String method, Object params, Consumer<ResponseMessage> callback) throws IOException;

    void sendNotificationMessage(String method, Object params) throws IOException;

    Object putAttribute(String key, Object attribute);

    /**
     * The parameter is the same key used in putAttribute.
     */
    Object getAttribute(String key);

    String nextId();
}
