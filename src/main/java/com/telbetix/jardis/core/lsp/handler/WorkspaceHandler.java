package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;

/**
 * <h1>WorkspaceHandler</h1>
 * The WorkspaceHandler interface indicate the methods allowed to be called on request from LSP client
 *
 */
public interface WorkspaceHandler {
    /**
     * The will create files request is sent from the client to the server before
     * files are actually created.
     * The request can return a WorkspaceEdit that will be applied to workspace
     * before the files are created.
     * Please note that clients might drop results if computing the edit took too
     * long or if a server * constantly fails on this request.
     * This is done to keep creates fast and reliable.
     *
     * @param params the create files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default WorkspaceEdit onWillCreateFiles(CreateFilesParams params) throws HandlingRequestError {
        // null means no edit, and the client creates the files unchanged.
        return null;
    }

    /**
     * The did create files notification is sent from the client to the server when
     * files were created from within the client.
     *
     * @param params the create files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default void onDidCreateFiles(CreateFilesParams params) throws HandlingRequestError {
        // Notification with no result; ignored unless overridden.
        return;
    }

    /**
     * The will rename files request is sent from the client to the server before
     * files are actually renamed as requested by the user.
     * The request can return a WorkspaceEdit that will be applied to workspace
     * before the files are renamed.
     * Please note that clients might drop results if computing the edit took too
     * long or if a * server constantly fails on this request.
     * This is done to keep renames fast and reliable.
     *
     * @param params the rename files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default WorkspaceEdit onWillRenameFiles(RenameFilesParams params) throws HandlingRequestError {
        // null means no edit is applied before the rename.
        return null;
    }

    /**
     * The did rename files notification is sent from the client to the server when
     * files were * renamed from within the client.
     *
     * @param params the rename files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default void onDidRenameFiles(RenameFilesParams params) throws HandlingRequestError {
        // Ignored by default; override to track renamed files.
        return;
    }

    /**
     * The will delete files request is sent from the client to the server before
     * files * are actually deleted as requested by the user.
     * The request can return a WorkspaceEdit that will be applied to workspace
     * before the files * are deleted.
     * Please note that clients might drop results if computing the edit took too
     * long or if a * server constantly fails on this request.
     * This is done to keep deletions fast and reliable.
     *
     * @param params the delete files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default WorkspaceEdit onWillDeleteFiles(DeleteFilesParams params) throws HandlingRequestError {
        // null means no edit is applied before the deletion.
        return null;
    }

    /**
     * The did delete files notification is sent from the client to the server when
     * files were * deleted from within the client.
     *
     * @param params the delete files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default void onDidDeleteFiles(DeleteFilesParams params) throws HandlingRequestError {
        // Ignored by default; override to drop state kept for deleted files.
        return;
    }

    /**
     * The workspace/didChangeWorkspaceFolders notification is sent from the client
     * to the server to inform the server about workspace folder configuration
     * changes.
     * The notification is sent by default if both ServerCapabilities/workspace/workspaceFolders and
     * ClientCapabilities/workspace/workspaceFolders are true
     *
     * @param params the did change workspace folder params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default void onDidChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) throws HandlingRequestError {
        // Ignored by default, so folder changes have no effect on the server unless overridden.
        return;
    }

    /**
     * Workspace/didChangeWatchedFiles notification: the watched files change
     * notification is sent from the client to the server when the client detects
     * changes to file watched by the language client
     *
     * @param params the did change watched files params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default void onDidChangeWatchedFiles(DidChangeWatchedFilesParams params) throws HandlingRequestError {
        // Ignored by default; override to react to watched file changes.
        return;
    }

    /**
     * the workspace/executeCommand request is sent from the client to the server to
     * trigger * command execution on the server.
     * ExecuteCommandOptions
     *
     * @param params the execute command params
     * @throws HandlingRequestError if there is an error during handling the request
     */
    default Object onExecuteCommand(ExecuteCommandParams params) throws HandlingRequestError {
        // Returns null for every command, known or not; override to dispatch on the command name
        // and arguments.
        return null;
    }

}
