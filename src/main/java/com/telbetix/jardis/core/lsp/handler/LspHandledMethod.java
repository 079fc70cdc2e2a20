/*
 * Lists the LSP methods the dispatcher accepts, named in the form produced by lowercasing the wire
 * name and replacing each "/" with "_", so valueOf can find them. Each constant records whether
 * the message is a notification, which decides whether a successful call is answered.
 */
package com.telbetix.jardis.core.lsp.handler;

public enum LspHandledMethod {
    initialize(false),
    initialized(true),
    $_cancelrequest(true),
    shutdown(false),
    completionitem_resolve(false),
    textdocument_completion(false),
    textdocument_didopen(true),
    textdocument_didchange(true),
    textdocument_didsave(true),
    textdocument_didclose(true),
    textdocument_codeaction(false),
    textdocument_documentlink(false),
    documentlink_resolve(false),
    workspace_willcreatefiles(false),
    workspace_willrenamefiles(false),
    workspace_willdeletefiles(false),
    workspace_didcreatefiles(true),
    workspace_didchangeworkspacefolders(true),
    workspace_didchangewatchedfiles(true),
    workspace_diddeletefiles(true),
    workspace_executecommand(false),
    workspace_didrenamefiles(true),
    window_workdoneprogress_cancel(true),
    telbetix_readfile(false)
    ;

    /**
     * True for messages that expect no response; the dispatcher then sends a reply only when
     * handling fails.
     */
    private final boolean notification;

    LspHandledMethod(boolean notification) {

        this.notification = notification;
    }

    public boolean isNotification() {
        return notification;
    }
}
