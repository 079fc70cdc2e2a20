/*
 * Serves one client connection as an RPG language server, tying together the per-document text,
 * background checks, indexing and the session's program context. init stores the instance as a
 * context attribute, and the static accessors reach it through that attribute, so init must run
 * first. startJardisSession then builds the helpers, the debuggee context and the workspace
 * handler that most requests need, so it must precede onInitialized and document events. Each
 * open, change or save snapshots the text and submits a job that rebuilds its document links and
 * checks its syntax.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.LspHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.handler.TextDocumentHandler;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.CodeAction;
import com.telbetix.jardis.core.lsp.model.CodeActionOptions;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.Command;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionItemKind;
import com.telbetix.jardis.core.lsp.model.CompletionList;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkOptions;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandOptions;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.ServerCapabilities;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.core.lsp.model.TextDocumentContentChangeEvent;
import com.telbetix.jardis.core.lsp.telbetix.handler.TelbetixHandler;
import com.telbetix.jardis.core.lsp.telbetix.model.ReadFileParams;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The language server for RPG sources: one per client connection. Documents are checked in the
 * background as they are opened, changed and saved, and their diagnostics published; completion
 * offers the names the document declares; code actions offer the remote commands; document links
 * lead to the copies a program includes.
 */
public class JarikoLspHandler implements LspHandler, TextDocumentHandler, TelbetixHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLspHandler.class);
    /**
     * Case-insensitive declaration at the start of a line: group 1 is the kind keyword, group 2
     * the name; example: '  DCL-S total packed(7:2);' gives S and total.
     */
    private static final Pattern DECLARATION = Pattern.compile("(?i)^\\s*dcl-(s|ds|c|pr|proc)\\s+(\\w+)");
    /**
     * Offered as code actions on every document, while onInitialize advertises all RemoteCommand
     * values for execution.
     */
    private static final List<RemoteCommand> DOCUMENT_COMMANDS = List.of(RemoteCommand.format, RemoteCommand.getAst,
            RemoteCommand.getSource, RemoteCommand.getMetadata, RemoteCommand.checkIncludingPrograms);

    /**
     * Keyed by URI string; holds the text of documents open in the client.
     */
    private final OpenedDocuments openedDocuments = new OpenedDocuments();
    private Context context;
    private JardisSession jardisSession;
    private JarikoLspHandlerHelpers helpers;
    private JarikoWorkspaceHandler workspaceHandler;
    /**
     * volatile because refreshJarikoDebuggeeContext replaces it while checks on worker threads
     * read it through getJarikoDebugeeContext.
     */
    private volatile JarikoDebugeeContext jarikoDebugeeContext;

    @Override
    public void init(Context context) {
        this.context = context;
        // Stored under the class name so static methods given only a Context can find this
        // handler.
        context.putAttribute(JarikoLspHandler.class.getName(), this);
    }

    private static JarikoLspHandler of(Context context) {
        // Depends on init having stored the handler in this same context.
        return (JarikoLspHandler) context.getAttribute(JarikoLspHandler.class.getName());
    }

    public static OpenedDocuments getOpenedDocuments(Context context) {
        return of(context).openedDocuments;
    }

    /**
     * The context the programs of the session are found in.
     */
    public static JarikoDebugeeContext getJarikoDebugeeContext(Context context) {
        return of(context).jarikoDebugeeContext;
    }

    /**
     * Builds again the session's program context, after its workspace folders changed.
     */
    public static void refreshJarikoDebuggeeContext(Context context) {
        JarikoLspHandler handler = of(context);
        JarikoLanguageConfig languageConfig = JarikoUtils.getJarikoLanguageConfig(context);
        // The new context is built and given its finders before being assigned, so readers see
        // either the old one or the finished new one.
        JarikoDebugeeContext debugeeContext = languageConfig.createLaunchedProgramContext(handler.jardisSession);
        // The user paths are added to the finders before the context is published.
        JarikoUtils.addUserPathsOnTheTopOfProgramFinders(debugeeContext.getProgramFinders(), languageConfig.getLocalWorkspace(), handler.jardisSession);
        handler.jarikoDebugeeContext = debugeeContext;
    }

    /**
     * Starts or stops checking, in the background, the sources of the workspace not checked yet.
     */
    public static void setBackgroundIndexing(JardisSession jardisSession, Context context, boolean enabled) {
        JarikoLspHandler handler = of(context);
        // The flag is set before any job starts, because indexWorkspace stops as soon as it reads
        // false; disabling submits nothing and the running loop returns before its next file.
        handler.helpers.getJarikoLinter().setBackgroundIndexing(enabled);
        if (enabled) {
            // The job name is fixed per session, so enabling again targets the same named job; the
            // callback only logs.
            LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "backgroundIndexing@" + System.identityHashCode(jardisSession),
                    jardisSession, handler::indexWorkspace, false, completable -> LOGGER.debug("Restarting background indexing"));
        }
    }

    /**
     * After the workspace folders changed: background indexing stops and the metadata follow the
     * new folders.
     */
    public static void onChangeWorkspaceFolders(JardisSession jardisSession, Context context) {
        // Indexing is stopped before the metadata is refreshed, so it does not go on over the old
        // folders.
        setBackgroundIndexing(jardisSession, context, false);
        of(context).helpers.refreshWorkspaceMetadata();
    }

    @Override
    public InitializeResult onInitialize(InitializeParams initializeParams) {
        ServerCapabilities capabilities = LspHandlersUtils.createServerCapabilities(initializeParams);
        capabilities.setCodeActionProvider(new CodeActionOptions());
        capabilities.setDocumentLinkProvider(new DocumentLinkOptions(true));
        ExecuteCommandOptions executeCommandOptions = new ExecuteCommandOptions();
        // Each command is advertised by its enum name, the same id that code actions send.
        executeCommandOptions.setCommands(Arrays.stream(RemoteCommand.values()).map(Enum::name).collect(Collectors.toList()));
        capabilities.setExecuteCommandProvider(executeCommandOptions);
        InitializeResult initializeResult = new InitializeResult();
        initializeResult.setCapabilities(capabilities);
        return initializeResult;
    }

    @Override
    public void startJardisSession(JardisSession jardisSession) {
        // The start callback runs before validation; its result feeds the helpers and an optional
        // message.
        OnStartLspSessionResult onStart = JarikoUtils.getJarikoLanguageConfig(context).getJardisCallbackHandlers()
                .getOnStartLspSession().apply(jardisSession);
        JarikoUtils.validateJardisSession(context, jardisSession);
        this.jardisSession = jardisSession;
        this.helpers = new JarikoLspHandlerHelpers(context, jardisSession, onStart);
        // Must follow the assignment of jardisSession, which it reads back through the context
        // attribute.
        refreshJarikoDebuggeeContext(context);
        this.workspaceHandler = new JarikoWorkspaceHandler(helpers);
        // A null or blank message is not shown, and a failure to send it is only logged, so the
        // session start goes on.
        if (onStart.getMessage() != null && !onStart.getMessage().isBlank()) {
            ShowMessageParams params = new ShowMessageParams();
            params.setType(MessageType.Info);
            params.setMessage(onStart.getMessage());
            try {
                context.sendWindowShowMessage(params);
            } catch (IOException e) {
                LOGGER.error("Cannot send message", e);
            }
        }
    }

    @Override
    public void onInitialized(InitializedParams initializedParams) throws HandlingRequestError {
        try {
            helpers.sendJardisVersionMetadatas(true);
            // Registers capabilities for the rpgle and sqlrpgle languages; the client's response
            // is ignored.
            context.sendRequestMessage("client/registerCapability",
                    LspHandlersUtils.createRegistrationParams(context::nextId, List.of("rpgle", "sqlrpgle")), responseMessage -> {
                    });
        } catch (IOException e) {
            throw new HandlingRequestError(e);
        }
        // Indexing starts only if the session enables it, after the version metadata and
        // registration were sent.
        if (jardisSession.isEnableBackgroundIndexing()) {
            setBackgroundIndexing(jardisSession, context, true);
        }
    }

    @Override
    public TextDocumentHandler getTextDocumentHandler() {
        return this;
    }

    @Override
    public WorkspaceHandler getWorkspaceHandler() {
        return workspaceHandler;
    }

    @Override
    public TelbetixHandler getTelbetixHandler() {
        return this;
    }

    @Override
    public void onTextDocumentDidOpen(DidOpenTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        // open adds the document and returns it, so the first check runs on the initial text.
        submitCheck(uri, openedDocuments.open(uri, params.getTextDocument().getText()));
    }

    @Override
    public void onTextDocumentDidChange(DidChangeTextDocumentParams params) throws HandlingRequestError {
        String uri = params.getTextDocument().getUri();
        EditingDocument document = openedDocument(uri);
        // Changes are applied in the order sent, each against the text left by the previous one,
        // as incremental changes require.
        for (TextDocumentContentChangeEvent change : params.getContentChanges()) {
            document.applyChange(change.getRange(), change.getText());
        }
        // One check is submitted per notification, not one per change.
        submitCheck(uri, document);
    }

    @Override
    public void onTextDocumentDidSave(DidSaveTextDocumentParams params) throws HandlingRequestError {
        String uri = params.getTextDocument().getUri();
        EditingDocument document = openedDocument(uri);
        // A save carrying text replaces the whole document; without text, the current text is
        // checked again.
        if (params.getText() != null) {
            document.applyChange(null, params.getText());
        }
        submitCheck(uri, document);
    }

    @Override
    public void onTextDocumentDidClose(DidCloseTextDocumentParams params) {
        openedDocuments.close(params.getTextDocument().getUri());
    }

    /**
     * The names the document declares that start with the word before the cursor.
     */
    @Override
    public CompletionList onCompletion(CompletionParams completionParams) throws HandlingRequestError {
        String uri = completionParams.getTextDocument().getUri();
        List<String> lines = openedDocument(uri).getSource().toString().lines().toList();
        int line = completionParams.getPosition().getLine();
        // Text before the cursor on that line, clamped to the line's length; a cursor past the
        // last line gives an empty prefix.
        String before = line < lines.size() ? lines.get(line).substring(0, Math.min(completionParams.getPosition().getCharacter(), lines.get(line).length())) : "";
        // The trailing run of word characters is the prefix; right after a space it is empty and
        // every declaration matches.
        Matcher word = Pattern.compile("(\\w*)$").matcher(before);
        // Upper-casing both sides makes the prefix test case-insensitive.
        String prefix = word.find() ? word.group(1).toUpperCase() : "";
        CompletionList completionList = new CompletionList();
        // Every line is scanned, so a name declared twice is offered twice.
        for (String text : lines) {
            Matcher declaration = DECLARATION.matcher(text);
            if (declaration.find() && declaration.group(2).toUpperCase().startsWith(prefix)) {
                CompletionItem item = new CompletionItem();
                item.setLabel(declaration.group(2));
                // s, and any kind not listed, falls to Variable.
                item.setKind(switch (declaration.group(1).toLowerCase()) {
                    case "ds" -> CompletionItemKind.Struct;
                    case "c" -> CompletionItemKind.Constant;
                    case "pr", "proc" -> CompletionItemKind.Function;
                    default -> CompletionItemKind.Variable;
                });
                // The URI goes into the item data so onCompletionResolve can find the document
                // again.
                item.setData(uri);
                completionList.getItems().add(item);
            }
        }
        return completionList;
    }

    /**
     * Adds the declaration of the name as the item's detail.
     */
    @Override
    public CompletionItem onCompletionResolve(CompletionItem item) throws HandlingRequestError {
        // The document must still be open; the first matching declaration in text order gives the
        // detail, and with no match the item returns unchanged.
        openedDocument(String.valueOf(item.getData())).getSource().toString().lines()
                .filter(text -> {
                    Matcher declaration = DECLARATION.matcher(text);
                    return declaration.find() && declaration.group(2).equalsIgnoreCase(item.getLabel());
                })
                .findFirst().ifPresent(text -> item.setDetail(text.strip()));
        return item;
    }

    /**
     * The remote commands that act on the document; format acts on the lines of the range, given
     * as integer strings.
     */
    @Override
    public List<CodeAction> onTextDocumentCodeAction(CodeActionParams params) {
        String uri = params.getTextDocument().getUri();
        List<CodeAction> codeActions = new ArrayList<>();
        for (RemoteCommand remoteCommand : DOCUMENT_COMMANDS) {
            Command command = new Command();
            command.setTitle(remoteCommand.getTitle());
            command.setCommand(remoteCommand.name());
            command.setArguments(remoteCommand == RemoteCommand.format
                    ? new Object[]{uri, String.valueOf(params.getRange().getStart().getLine()), String.valueOf(params.getRange().getEnd().getLine())}
                    : new Object[]{uri});
            CodeAction codeAction = new CodeAction();
            codeAction.setTitle(remoteCommand.getTitle());
            codeAction.setCommand(command);
            codeActions.add(codeAction);
        }
        return codeActions;
    }

    @Override
    public List<DocumentLink> onTextDocumentDocumentLink(DocumentLinkParams params) throws HandlingRequestError {
        // Links are found in the current text of the open document.
        return helpers.getDocumentLinkProvider().findDocumentLinks(openedDocument(params.getTextDocument().getUri()).getSource().toString());
    }

    @Override
    public DocumentLink onDocumentLinkResolve(DocumentLink documentLink) {
        return helpers.getDocumentLinkProvider().resolve(documentLink);
    }

    @Override
    public byte[] readFile(ReadFileParams readFileParams) throws HandlingRequestError {
        try {
            // Only spaces are escaped to %20 before URI.create; a malformed URI throws
            // IllegalArgumentException, reported like an I/O failure.
            return JarikoUtils.readUri(URI.create(readFileParams.getUri().replace(" ", "%20"))).getBytes(StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new HandlingRequestError(e);
        }
    }

    @Override
    public void cleanup() {
        // A connection closed before startJardisSession has no session or helpers, so nothing is
        // stopped.
        if (jardisSession != null) {
            // Clearing the flag stops the indexing loop at its next file, then every job of the
            // session is stopped.
            helpers.getJarikoLinter().setBackgroundIndexing(false);
            LspServiceWorkers.stopAllCompletables(jardisSession);
        }
    }

    private EditingDocument openedDocument(String uri) throws HandlingRequestError {
        EditingDocument document = openedDocuments.getDocument(uri);
        if (document == null) {
            // A request on a document that is not open fails the request instead of reading the
            // file.
            throw new HandlingRequestError(uri + " is not open");
        }
        return document;
    }

    private void submitCheck(String uri, EditingDocument document) {
        URI documentUri = URI.create(uri);
        // The text is copied now, on the request thread, so later edits do not change what this
        // check sees.
        String text = document.getSource().toString();
        JarikoLinter.submitAsyncSyntaxCheckingJob(jardisSession, documentUri, () -> {
            // Links are rebuilt before the check, from the same snapshot.
            helpers.getDocumentLinkProvider().createDocumentLinks(documentUri, text);
            helpers.getJarikoLinter().checkDocumentSyntax(documentUri, text);
        });
    }

    /**
     * Checks the RPG sources of the workspace whose metadata are missing or stale, until done or
     * stopped.
     */
    private void indexWorkspace() {
        String localWorkspace = JarikoUtils.getJarikoLanguageConfig(context).getLocalWorkspace();
        // A null or blank pattern selects every RPG file; otherwise the whole file name must match
        // it as a regular expression.
        String pattern = jardisSession.getBackgroundIndexingFilePattern();
        List<Path> sources;
        try (Stream<Path> files = JarikoUtils.getRpgPaths(localWorkspace == null ? null : Paths.get(localWorkspace), jardisSession).stream()
                .flatMap(folder -> {
                    try {
                        // Files.list gives only the folder's direct entries; an I/O error is
                        // rethrown unchecked so it can leave the stream, which ends this run.
                        return Files.list(folder);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                })) {
            // The suffix test takes names ending in rpgle, .rpgle and .sqlrpgle alike; sorting
            // keeps the order the same across runs.
            sources = files.filter(file -> file.toString().endsWith("rpgle"))
                    .filter(file -> pattern == null || pattern.isBlank() || file.getFileName().toString().matches(pattern))
                    .sorted().collect(Collectors.toList());
        }
        for (Path source : sources) {
            LspServiceWorkers.Completable completable = LspServiceWorkers.getCompletable();
            // Checked before each file: the loop ends when the flag is cleared or the job is
            // stopped; with no completable, only the flag counts.
            if (!helpers.getJarikoLinter().isBackgroundIndexing() || (completable != null && completable.isStopped())) {
                return;
            }
            URI uri = source.toUri();
            // Only sources with no metadata are checked, so a restarted run skips files already
            // done.
            if (helpers.getWorkspaceMetadata().getDocumentMetadata(uri) == null) {
                try {
                    String text = Files.readString(source, StandardCharsets.UTF_8);
                    helpers.getDocumentLinkProvider().createDocumentLinks(uri, text);
                    helpers.getJarikoLinter().checkDocumentSyntax(uri, text);
                } catch (IOException e) {
                    LOGGER.error("Cannot index " + source, e);
                }
            }
        }
        // Reached only after every file was visited; a stopped run returns earlier and leaves the
        // flag as whoever stopped it set it.
        helpers.getJarikoLinter().setBackgroundIndexing(false);
    }
}
