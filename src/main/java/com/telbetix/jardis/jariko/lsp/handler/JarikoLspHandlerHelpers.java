/*
 * Holds the state that the handlers of one language session share, and keeps the session's view of
 * stored workspace metadata up to date. The linter and the link provider are created by field
 * initializers, which run before the constructor body, so while they are being built this object's
 * context, session and start result are still null. The constructor then stores those three values
 * and calls refreshWorkspaceMetadata last, because that method reads the context and the session.
 * sendJardisVersionMetadatas reports version text to the client through the same context.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMetadataConfig;
import com.telbetix.rpgparser.interpreter.JarikoVersion;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What the handlers of one language session share: its context and session, the linter, the link
 * provider and the metadata of its workspace folders.
 */
public class JarikoLspHandlerHelpers {
    /**
     * A "metadata" folder placed beside the configuration directory, as a sibling under the same
     * parent.
     */
    private static final Path METADATA_ROOT_DIR = JardisConsts.CONFIG_DIR.getParent().resolve("metadata");
    private final Context context;
    private final JardisSession jardisSession;
    private final OnStartLspSessionResult onStartLspSessionResult;
    /**
     * Both objects receive this instance before the constructor body has run, so they must not
     * read getContext, getJardisSession or getOnStartLspSessionResult while they are being
     * constructed.
     */
    private final JarikoLinter jarikoLinter = new JarikoLinter(this);
    private final DocumentLinkProvider documentLinkProvider = new DocumentLinkProvider(this);
    /**
     * Replaced as a whole on each refresh; volatile lets threads that call getWorkspaceMetadata
     * without locking see the newest instance.
     */
    private volatile WorkspaceMetadata workspaceMetadata;

    JarikoLspHandlerHelpers(Context context, JardisSession jardisSession, OnStartLspSessionResult onStartLspSessionResult) {
        this.context = context;
        this.jardisSession = jardisSession;
        this.onStartLspSessionResult = onStartLspSessionResult;
        // Must stay after the three assignments, since the refresh reads context and
        // jardisSession.
        refreshWorkspaceMetadata();
    }

    public Context getContext() {
        return context;
    }

    public JardisSession getJardisSession() {
        return jardisSession;
    }

    public OnStartLspSessionResult getOnStartLspSessionResult() {
        return onStartLspSessionResult;
    }

    public JarikoLinter getJarikoLinter() {
        return jarikoLinter;
    }

    public DocumentLinkProvider getDocumentLinkProvider() {
        return documentLinkProvider;
    }

    public WorkspaceMetadata getWorkspaceMetadata() {
        return workspaceMetadata;
    }

    /**
     * The metadata of a document are kept under ~/.jardis/metadata at the document's own path; the
     * session sees those of its workspace folders (or of the local workspace).
     */
    void refreshWorkspaceMetadata() {
        // When a local workspace is configured, it replaces every folder of the session.
        String localWorkspace = JarikoUtils.getJarikoLanguageConfig(context).getLocalWorkspace();
        List<Path> folders = localWorkspace != null ? List.of(Paths.get(localWorkspace)) : jardisSession.getUserWorkspaceFoldersPaths();
        // Each folder is mapped to the same path under the metadata root with its file-system root
        // removed: /home/u/ws becomes METADATA_ROOT_DIR/home/u/ws, and C:\ws becomes
        // METADATA_ROOT_DIR/ws.
        workspaceMetadata = WorkspaceMetadata.getInstance(new WorkspaceMetadataConfig(METADATA_ROOT_DIR,
                folders.stream().map(folder -> METADATA_ROOT_DIR.resolve(folder.getRoot().relativize(folder))).collect(Collectors.toList())));
    }

    /**
     * Tells the client the versions of Jardis and of the interpreter: in its log, or shown to the
     * user.
     */
    public void sendJardisVersionMetadatas(boolean logOnly) throws IOException {
        JarikoVersion jarikoVersion = JarikoUtils.getJarikoVersion();
        String message = "Jardis " + JardisUtils.getJardisVersionMetadatas() + ", Jariko " + jarikoVersion.getVersion() + " (" + jarikoVersion.getRevision() + ")";
        // true sends the text to the client's log (window/logMessage); false shows it to the user
        // (window/showMessage). Both are sent at Info level.
        if (logOnly) {
            LogMessageParams params = new LogMessageParams();
            params.setType(MessageType.Info);
            params.setMessage(message);
            context.sendLogMessage(params);
        } else {
            ShowMessageParams params = new ShowMessageParams();
            params.setType(MessageType.Info);
            params.setMessage(message);
            context.sendWindowShowMessage(params);
        }
    }
}
