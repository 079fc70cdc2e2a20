/*
 * Builds the LSP capability and registration objects this server sends to clients, plus a text
 * helper. createServerCapabilities fixes incremental text sync with save text included, resolvable
 * completion, workspace folder support and file-operation notifications for the "file" and "jar"
 * schemes. createRegistrationParams builds one dynamic registration for watched-file changes from
 * a list of extensions.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CompletionOptions;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesRegistrationOptions;
import com.telbetix.jardis.core.lsp.model.FileOperationFilter;
import com.telbetix.jardis.core.lsp.model.FileOperationPattern;
import com.telbetix.jardis.core.lsp.model.FileOperationRegistrationOptions;
import com.telbetix.jardis.core.lsp.model.FileSystemWatcher;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.Registration;
import com.telbetix.jardis.core.lsp.model.RegistrationParams;
import com.telbetix.jardis.core.lsp.model.SaveOptions;
import com.telbetix.jardis.core.lsp.model.ServerCapabilities;
import com.telbetix.jardis.core.lsp.model.TextDocumentSyncKind;
import com.telbetix.jardis.core.lsp.model.TextDocumentSyncOptions;
import com.telbetix.jardis.core.lsp.model.WatchKind;
import com.telbetix.jardis.core.lsp.model.WorkspaceFoldersServerCapabilities;
import com.telbetix.jardis.core.lsp.model.WorkspaceServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class LspHandlersUtils {

    /**
     * Builds the same capability set on every call; the initializeParams argument is not read by
     * this code.
     */
    public static ServerCapabilities createServerCapabilities(InitializeParams initializeParams) {
        ServerCapabilities serverCapabilities = new ServerCapabilities();

        TextDocumentSyncOptions textDocumentSync = new TextDocumentSyncOptions();
        serverCapabilities.setTextDocumentSync(textDocumentSync);
        // Incremental sync means change notifications carry edited ranges rather than the whole
        // document.
        textDocumentSync.setChange(TextDocumentSyncKind.INCREMENTAL);
        textDocumentSync.setOpenClose(true);
        SaveOptions saveOptions = new SaveOptions();
        textDocumentSync.setSave(saveOptions);
        // Asks the client to include the full document text in didSave notifications.
        saveOptions.setIncludeText(true);

        CompletionOptions completionOptions = new CompletionOptions();
        serverCapabilities.setCompletionProvider(completionOptions);
        // Tells the client it may send completionItem/resolve, which the dispatcher routes to
        // onCompletionResolve.
        completionOptions.setResolveProvider(true);

        serverCapabilities.setWorkspace(new WorkspaceServer());
        serverCapabilities.getWorkspace().setWorkspaceFolders(new WorkspaceFoldersServerCapabilities<>());
        serverCapabilities.getWorkspace().getWorkspaceFolders().setSupported(true);
        serverCapabilities.getWorkspace().getWorkspaceFolders().setChangeNotifications(true);

        WorkspaceServer.FileOperations fileOperations = new WorkspaceServer.FileOperations();
        serverCapabilities.getWorkspace().setFileOperations(fileOperations);
        FileOperationRegistrationOptions registrationOptions = new FileOperationRegistrationOptions();
        List<FileOperationFilter> filters = new ArrayList<>();
        registrationOptions.setFilters(filters);
        filters.add(createFileOperationFilter("file"));
        filters.add(createFileOperationFilter("jar"));

        // One options object is shared by all six file operations, so a later change to its
        // filters applies to every one of them.
        fileOperations.setDidCreate(registrationOptions);
        fileOperations.setDidDelete(registrationOptions);
        fileOperations.setDidRename(registrationOptions);
        fileOperations.setWillCreate(registrationOptions);
        fileOperations.setWillDelete(registrationOptions);
        fileOperations.setWillRename(registrationOptions);

        return serverCapabilities;
    }

    /**
     * Matches every path under the given URI scheme through the "**" glob.
     */
    private static FileOperationFilter createFileOperationFilter(String scheme) {
        FileOperationFilter filter = new FileOperationFilter();
        filter.setScheme(scheme);
        FileOperationPattern pattern = new FileOperationPattern();
        filter.setPattern(pattern);
        pattern.setGlob("**");
        return filter;
    }

    /**
     * Removes every carriage return, whether part of a CRLF pair or on its own: "a\r\nb" becomes
     * "a\nb" and "a\rb" becomes "ab".
     */
    public static String removeCarriageReturn(String text) {
        return text.replaceAll("\\r", "");
    }

    public static RegistrationParams createRegistrationParams(Supplier<String> idProvider, List<String> extensions) {
        RegistrationParams registrationParams = new RegistrationParams();
        List<Registration> registrations = new ArrayList<>();
        registrationParams.setRegistrations(registrations);
        Registration registration = new Registration<>();
        registrations.add(registration);
        registration.setId(idProvider.get());
        registration.setMethod("workspace/didChangeWatchedFiles");
        DidChangeWatchedFilesRegistrationOptions didChangeWatchedFilesRegistrationOptions = new DidChangeWatchedFilesRegistrationOptions();
        registration.setRegisterOptions(didChangeWatchedFilesRegistrationOptions);
        List<FileSystemWatcher> watchers = new ArrayList<>();
        didChangeWatchedFilesRegistrationOptions.setWatchers(watchers);
        for (String extension : extensions) {
            // Each extension gets three watchers with the same glob, one for each kind, rather
            // than one watcher with the kinds combined.
            watchers.add(new FileSystemWatcher("**/*." + extension, WatchKind.Change));
            watchers.add(new FileSystemWatcher("**/*." + extension, WatchKind.Create));
            watchers.add(new FileSystemWatcher("**/*." + extension, WatchKind.Delete));
        }
        return registrationParams;
    }
}
