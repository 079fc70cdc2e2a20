/*
 * Gives defaults so an implementation overrides only what it needs. Initialize answers with an
 * empty InitializeResult and the lifecycle hooks do nothing. Each sub-handler getter builds a new
 * anonymous instance on every call, relying on that interface's own defaults. The dispatcher calls
 * these getters once per incoming message, so state kept in a default sub-handler does not last
 * from one message to the next.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.Handler;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.telbetix.handler.TelbetixHandler;

public interface LspHandler extends Handler<Context> {
    default InitializeResult onInitialize(InitializeParams initializeParams) throws HandlingRequestError {
        return new InitializeResult();
    }

    default void onInitialized(InitializedParams initializedParams) throws HandlingRequestError {
    }

    default void onCancelRequest(CancelParams params) throws HandlingRequestError {
    }

    default void onShutdown() {
    }

    /**
     * A new instance is created on each call, so an implementation that needs lasting document
     * state must override this and return a kept instance.
     */
    default TextDocumentHandler getTextDocumentHandler() throws HandlingRequestError {
        return new TextDocumentHandler() {
        };
    }

    default WorkspaceHandler getWorkspaceHandler() throws HandlingRequestError {
        return new WorkspaceHandler() {
        };
    }

    default WindowHandler getWindowHandler() throws HandlingRequestError {
        return new WindowHandler() {
        };
    }

    default TelbetixHandler getTelbetixHandler() throws HandlingRequestError {
        return new TelbetixHandler() {
        };
    }
}
