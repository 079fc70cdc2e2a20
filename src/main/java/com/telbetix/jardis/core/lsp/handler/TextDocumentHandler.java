/*
 * Declares the text document callbacks of the LSP handler, each with a default body, so an
 * implementer overrides only the methods it supports. By default the requests return a fresh empty
 * collection or echo their input, and the open, change, save and close notifications do nothing.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CodeAction;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionList;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>TextDocumentHandler</h1>
 * TextDocumentHandler handles the methods on text documents
 *
 */

public interface TextDocumentHandler {
    /**
     * The default answer is a new empty CompletionList, meaning no suggestions.
     */
    default CompletionList onCompletion(CompletionParams completionParams) throws HandlingRequestError {
        return new CompletionList();
    }

    /**
     * Returns the same item unchanged, adding no detail.
     */
    default CompletionItem onCompletionResolve(CompletionItem item) throws HandlingRequestError {
        return item;
    }

    /**
     * Notifications do no work by default; an override may report failure with
     * HandlingRequestError.
     */
    default void onTextDocumentDidOpen(DidOpenTextDocumentParams params) throws HandlingRequestError {
    }

    default void onTextDocumentDidChange(DidChangeTextDocumentParams params) throws HandlingRequestError {
    }

    default void onTextDocumentDidSave(DidSaveTextDocumentParams params) throws HandlingRequestError {
    }

    default void onTextDocumentDidClose(DidCloseTextDocumentParams params) throws HandlingRequestError {
    }

    /**
     * Returns a new mutable empty list on each call, so a caller can add to it without affecting
     * other calls.
     */
    default List<CodeAction> onTextDocumentCodeAction(CodeActionParams params) throws HandlingRequestError {
        return new ArrayList<>();
    }

    default List<DocumentLink> onTextDocumentDocumentLink(DocumentLinkParams params) throws HandlingRequestError {
        return new ArrayList<>();
    }

    /**
     * Echoes the link back unchanged.
     */
    default DocumentLink onDocumentLinkResolve(DocumentLink documentLink) throws HandlingRequestError {
        return documentLink;
    }

}
