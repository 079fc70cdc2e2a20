/*
 * Handles LSP workspace notifications and commands for the Jariko language server. Renames and
 * deletions are passed to a WorkspaceMgr, and changed watched files are reloaded and queued for
 * asynchronous syntax checking through JarikoLinter. Command requests produce temporary files that
 * the client is asked to open, or show and log messages, or toggle background indexing. All
 * methods reach the client context, session, workspace metadata and linter through the shared
 * JarikoLspHandlerHelpers, and disk access goes through the WorkspaceMgr built once in the
 * constructor.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.WorkDoneProgressFactory;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.FileChangeType;
import com.telbetix.jardis.core.lsp.model.FileEvent;
import com.telbetix.jardis.core.lsp.model.FileRename;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.ShowDocumentParams;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;
import com.telbetix.jardis.vcoach.openai.LanguageCompletion;
import com.telbetix.jardis.vcoach.openai.VirtualCoach;
import com.telbetix.rpgparser.utils.Format;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoWorkspaceHandler implements WorkspaceHandler {

  /**
   * Source of the client context, session, workspace metadata, linter and document link provider
   * used by every handler method.
   */
  private final JarikoLspHandlerHelpers jarikoLspHandlerHelpers;

  /**
   * Performs file load, rename and delete operations on the workspace; it is built from the same
   * context and session held by the helpers.
   */
  private final WorkspaceMgr workspaceMgr;

  private static final Logger LOGGER = LoggerFactory.getLogger(JarikoWorkspaceHandler.class);

  public JarikoWorkspaceHandler(JarikoLspHandlerHelpers jarikoLspHandlerHelpers) {
    // Built from the constructor parameter rather than the field, so it does not matter that the
    // field is assigned afterwards.
    workspaceMgr =
        JarikoUtils.createWorkspaceMgr(
            jarikoLspHandlerHelpers.getContext(), jarikoLspHandlerHelpers.getJardisSession());
    this.jarikoLspHandlerHelpers = jarikoLspHandlerHelpers;
  }

  @Override
  public WorkspaceEdit onWillCreateFiles(CreateFilesParams params) {
    LOGGER.debug("onWillCreateFiles: {}", params);
    // A null result means no workspace edit is proposed before the files are created; the same
    // applies to the other onWill handlers.
    return null;
  }

  @Override
  public void onDidCreateFiles(CreateFilesParams params) {
    LOGGER.debug("onDidCreateFiles: {}", params);
  }

  @Override
  public WorkspaceEdit onWillRenameFiles(RenameFilesParams params) {
    LOGGER.debug("onWillRenameFiles: {}", params);
    return null;
  }

  @Override
  public void onDidRenameFiles(RenameFilesParams params) throws HandlingRequestError {
    LOGGER.debug("onDidRenameFiles: {}", params);
    // Renames run in order, and the first failure stops the loop and is rethrown wrapped; renames
    // already done are not undone.
    try {
      for (FileRename fileRename : params.getFiles()) {
        workspaceMgr.renameFile(URI.create(fileRename.getOldUri()), URI.create(fileRename.getNewUri()));
      }
    } catch (Exception e) {
      throw new HandlingRequestError(e);
    }
  }

  @Override
  public void onDidChangeWatchedFiles(DidChangeWatchedFilesParams params) {
    LOGGER.debug("onDidChangeWatchedFiles: {}", params);
    OpenedDocuments documents =
        JarikoLspHandler.getOpenedDocuments(jarikoLspHandlerHelpers.getContext());
    // Events equal to one already seen in this batch, as judged by the set, are skipped, so a
    // repeated event triggers only one reload and check.
    final Set<FileEvent> handled = new HashSet<>();
    // keep only events whose uri has the file scheme
    List<FileEvent> filtered =
        params.getChanges().stream()
            .filter(fileEvent -> "file".equals(URI.create(fileEvent.getUri()).getScheme()))
            .collect(Collectors.toList());
    for (FileEvent fileEvent : filtered) {
      if (!handled.contains(fileEvent)) {
        handled.add(fileEvent);
        URI uri = URI.create(fileEvent.getUri());
        // Looks up the open document by the raw uri string; for a file not open in the editor this
        // is null and only the disk-level steps run.
        EditingDocument editingDocument = documents.getDocument(fileEvent.getUri());
        LOGGER.debug("onDidChangeWatchedFiles - handling file event for uri: {}", uri);
        if (editingDocument != null) {
          LOGGER.debug("onDidChangeWatchedFiles - editingDocument.isCheckingSyntax(): {}", editingDocument.isCheckingSyntax());
        }
        if (editingDocument != null && editingDocument.isCheckingSyntax()) {
          return;
        }
        try {
          // For a Deleted event no text is loaded, so text stays null and no check is submitted
          // below.
          boolean deleted = fileEvent.getType() == FileChangeType.Deleted;
          // A holder is used because the async job lambda needs an effectively final reference to
          // the loaded text.
          AtomicReference<String> text = new AtomicReference<>();
          if (!deleted) {
            text.set(workspaceMgr.load(uri));
          }
          if (editingDocument != null) {
            if (!deleted) {
              // An open document is restored only when the file still exists; a deleted file
              // leaves the open document untouched.
              editingDocument.restoreEditingStatus();
            }
          }
          // Cached diagnostics are invalidated for every handled event, deletions included, so
          // stale results are not reused.
          jarikoLspHandlerHelpers.getWorkspaceMetadata().invalidateDiagnosticParams(uri);
          // Programs are always rechecked after a change, but copies only when the session flag is
          // set. For example, a changed copy with the flag false gets its diagnostics invalidated
          // but no new check.
          if (!deleted
              && (!JarikoUtils.isCopy(uri)
                  ||
                  // a changed copy is checked only if enabled in the session
                  jarikoLspHandlerHelpers.getJardisSession()
                      .isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged())) {

            // The job reads the text loaded from disk and rebuilds the document links before
            // running the linter on that same text.
            JarikoLinter.submitAsyncSyntaxCheckingJob(
                jarikoLspHandlerHelpers.getJardisSession(),
                uri,
                () -> {
                  jarikoLspHandlerHelpers
                      .getDocumentLinkProvider()
                      .createDocumentLinks(uri, text.get());
                  jarikoLspHandlerHelpers.getJarikoLinter().checkDocumentSyntax(uri, text.get());
                });
          }
        } catch (Exception e) {
          // A failure on one event is only logged, so the remaining events in the batch are still
          // processed.
          LOGGER.error("Cannot update openDocuments", e);
        }
      }
    }
  }

  @Override
  public WorkspaceEdit onWillDeleteFiles(DeleteFilesParams params) {
    LOGGER.debug("onWillDeleteFiles: {}", params);
    return null;
  }

  @Override
  public void onDidDeleteFiles(DeleteFilesParams params) {
    LOGGER.debug("onDidDeleteFiles: {}", params);
    Arrays.stream(params.getFiles())
        .map(fileDelete -> URI.create(fileDelete.getUri()))
        .forEach(
            uri -> {
              // Metadata is removed before the delete is attempted, so it is gone even when the
              // delete fails. Each uri is handled on its own, and one failure does not stop the
              // others.
              jarikoLspHandlerHelpers.getWorkspaceMetadata().removeMetadata(uri);
              try {
                workspaceMgr.deleteFile(uri);
              } catch (Exception e) {
                LOGGER.error("Cannot delete: " + uri, e);
              }
            });
  }

  /**
   * Creates an empty temp file in the source file's directory, hands its File to the consumer and
   * returns its Path. The name is prefix + random part + suffix, for example
   * "PGM-AST.<random>.json". The file is scheduled for removal when the JVM exits.
   */
  private static Path createTempFile(
      URI uri, String prefix, String suffix, Consumer<File> consumer) throws IOException {
    final File tempFile;
    // the temp file is created next to the source file
    Path parentPath = JarikoUtils.uriToPath(uri).getParent();
    Path tmpFile = Files.createTempFile(parentPath, prefix, suffix);
    tempFile = tmpFile.toFile();
    tempFile.deleteOnExit();
    // make the file readable and writable by everyone
    tempFile.setWritable(true, false);
    tempFile.setReadable(true, false);
    consumer.accept(tempFile);
    return tmpFile;
  }

  @Override
  public Object onExecuteCommand(ExecuteCommandParams params) throws HandlingRequestError {
    LOGGER.info("onExecuteCommand: {}", params);
    OpenedDocuments documents =
        JarikoLspHandler.getOpenedDocuments(jarikoLspHandlerHelpers.getContext());
    // valueOf throws IllegalArgumentException for a command name with no matching constant; this
    // happens before the try, so the error is not wrapped in HandlingRequestError.
    RemoteCommand remoteCommand = RemoteCommand.valueOf(params.getCommand());
    // Every command takes the document uri as its first argument; concatenating with "" turns a
    // non-string argument into its text.
    URI uri = URI.create("" + params.getArguments()[0]);
    // The program name becomes the prefix of the temp files created by the AST, source and
    // metadata commands.
    String pgmName = JarikoUtils.extractProgramName(uri);
    WorkDoneProgressFactory workDoneProgressFactory = null;
    try {
      try {
        // Progress reporting is optional: if it cannot be created the failure is logged and the
        // command runs without progress updates.
        workDoneProgressFactory =
            WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(
                jarikoLspHandlerHelpers.getContext(), false);
      } catch (IOException e) {
        LOGGER.error("Cannot create WorkDoneProgressFactory", e);
      }
      if (workDoneProgressFactory != null) {
        workDoneProgressFactory.begin("Executing command " + remoteCommand.getTitle(), "");
        workDoneProgressFactory.report(0, "waiting please...");
      }
      switch (remoteCommand) {
        case format:
          {
            // Arguments 1 and 2 are the line bounds handed to formatLines; they must be integer
            // text such as "5", because "5.0" would make parseInt throw.
            int start = Integer.parseInt("" + params.getArguments()[1]);
            int end = Integer.parseInt("" + params.getArguments()[2]);
            EditingDocument editingDocument = documents.getDocument(uri.toString());
            editingDocument.formatLines(jarikoLspHandlerHelpers.getContext(), start, end);
          }
          break;
        case getAst:
          {
            //copies have not ast
            if (!JarikoUtils.isCopy(uri)) {
              // Compiles the open document's current source, not the file on disk, and writes the
              // AST as JSON into a temp file that the client is then asked to open.
              JarikoCompiler compiler = new JarikoCompiler(jarikoLspHandlerHelpers.getContext());
              EditingDocument editingDocument = documents.getDocument(uri.toString());
              AtomicReference<File> fileReference = new AtomicReference<>();
              Path tmpFile =
                  createTempFile(
                      uri,
                      pgmName + "-AST" + ".",
                      ".json",
                      file -> {
                        // The File given to the consumer is the same file as the returned tmpFile,
                        // so output written through it appears at the uri shown to the client.
                        fileReference.set(file);
                      });
              try (FileOutputStream outputStream = new FileOutputStream(fileReference.get())) {
                if (workDoneProgressFactory != null) {
                  workDoneProgressFactory.report(20, "compiling...");
                }
                // The empty callbacks discard copy blocks, error events and parsing source, so
                // only the JSON stream output matters here.
                compiler.compile(
                    editingDocument.getSource().toString(),
                    outputStream,
                    Format.JSON,
                    copyBlocks -> {},
                    errorEvent -> {},
                    parsingSource -> {});

                ShowDocumentParams showDocumentParams = new ShowDocumentParams();
                showDocumentParams.setUri(tmpFile.toUri().toString());
                jarikoLspHandlerHelpers
                    .getContext()
                    .sendRequestMessage(
                        "window/showDocument",
                        showDocumentParams,
                        responseMessage -> {});

              } catch (Exception e) {
                LOGGER.error("Error during creating AST", e);
                sendWindowMessage(e.getMessage(), MessageType.Error);
              }
            }
            else {
              sendWindowMessage("You cannot create ast for a copy", MessageType.Error);
            }
          }
          break;
        case getSource:
          {
            // Runs a syntax check only to capture the source it produces. Each value passed to the
            // last callback is written as one line of a .rpgle temp file, which the client then
            // opens.
            JarikoCompiler compiler = new JarikoCompiler(jarikoLspHandlerHelpers.getContext());
            EditingDocument editingDocument = documents.getDocument(uri.toString());
            AtomicReference<File> fileReference = new AtomicReference<>();
            Path tmpFile =
                createTempFile(
                    uri,
                    pgmName + "-RAWSOURCE" + ".",
                    ".rpgle",
                    file -> {
                      fileReference.set(file);
                    });
            try (PrintWriter writer =
                new PrintWriter(fileReference.get(), StandardCharsets.UTF_8)) {
              if (workDoneProgressFactory != null) {
                workDoneProgressFactory.report(20, "extracting source...");
              }
              compiler.checkSyntax(
                  editingDocument.getSource().toString(),
                  copyBlocks -> {},
                  errorEvent -> {},
                  writer::println);

              ShowDocumentParams showDocumentParams = new ShowDocumentParams();
              showDocumentParams.setUri(tmpFile.toUri().toString());

              jarikoLspHandlerHelpers
                  .getContext()
                  .sendRequestMessage(
                      "window/showDocument", showDocumentParams, responseMessage -> {});
            } catch (Exception e) {
              LOGGER.error("Error during getting row source", e);
              sendWindowMessage(e.getMessage(), MessageType.Error);
            }
          }
          break;
        case getMetadata:
          {
            AtomicReference<File> fileReference = new AtomicReference<>();
            Path tmpFile =
                createTempFile(
                    uri,
                    pgmName + "-Metadata" + ".",
                    ".json",
                    file -> {
                      fileReference.set(file);
                    });
            // The document's metadata is serialized with Gson into a JSON temp file, and the
            // client is asked to open that file.
            DocumentMetadata documentMetadata =
                jarikoLspHandlerHelpers.getWorkspaceMetadata().getDocumentMetadata(uri);
            try (Writer out = Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8)) {
              out.write(new Gson().toJson(documentMetadata));
            } catch (IOException e) {
              LOGGER.error("Error during getting metadata", e);
              sendWindowMessage(e.getMessage(), MessageType.Error);
            }
            ShowDocumentParams showDocumentParams = new ShowDocumentParams();
            showDocumentParams.setUri(tmpFile.toUri().toString());
            jarikoLspHandlerHelpers
                .getContext()
                .sendRequestMessage(
                    "window/showDocument", showDocumentParams, responseMessage -> {});
          }
          break;
        case getSessionInfo:
          {
            // Session information goes to the client's log output rather than a pop-up message.
            LogMessageParams sessionInfos = new LogMessageParams();
            sessionInfos.setType(MessageType.Log);
            sessionInfos.setMessage(SessionInfoHelper.showSessionInfo(jarikoLspHandlerHelpers));
            jarikoLspHandlerHelpers.getContext().sendLogMessage(sessionInfos);
          }
          break;
        case getJardisInfo:
          jarikoLspHandlerHelpers.sendJardisVersionMetadatas(false);
          break;
        case deleteCache:
          {
            sendLogMessage("Deleting documents metadata cache", MessageType.Log);
            // The cache is not deleted while background indexing runs; the user is told which
            // command to run first.
            if (jarikoLspHandlerHelpers.getJarikoLinter().isBackgroundIndexing()) {
              sendWindowMessage(
                  "Before you have to " + RemoteCommand.stopBackgroundIndexing.getTitle().toLowerCase(), MessageType.Warning);
            } else {
              // Published diagnostics are reset for every known copy and program before their
              // metadata is deleted.
              jarikoLspHandlerHelpers
                  .getWorkspaceMetadata()
                  .getCopiesMetadata(
                      copyMetadata ->
                          jarikoLspHandlerHelpers
                              .getJarikoLinter()
                              .resetPublishDiagnosticsParams(copyMetadata.getURI()));
              jarikoLspHandlerHelpers
                  .getWorkspaceMetadata()
                  .getProgramsMetadata(
                      programMetadata ->
                          jarikoLspHandlerHelpers
                              .getJarikoLinter()
                              .resetPublishDiagnosticsParams(programMetadata.getURI()));

              jarikoLspHandlerHelpers.getJarikoLinter().setBackgroundIndexing(false);
              // Metadata files that cannot be deleted are only logged as warnings, and the success
              // message is still sent.
              jarikoLspHandlerHelpers
                  .getWorkspaceMetadata()
                  .deleteDocumentsMetadata(deletedFile -> LOGGER.warn("Cannot delete: " + deletedFile));
              sendWindowMessage("Cache successfully deleted", MessageType.Log);
            }
          }
          break;
        case stopBackgroundIndexing:
          // Both indexing commands delegate to the same session-wide switch and differ only in the
          // flag passed.
          JarikoLspHandler.setBackgroundIndexing(
              jarikoLspHandlerHelpers.getJardisSession(),
              jarikoLspHandlerHelpers.getContext(),
              false);
          sendWindowMessage("Background indexing disabled", MessageType.Log);
          break;
        case startBackgroundIndexing:
          JarikoLspHandler.setBackgroundIndexing(
              jarikoLspHandlerHelpers.getJardisSession(),
              jarikoLspHandlerHelpers.getContext(),
              true);
          sendWindowMessage("Background indexing enabled", MessageType.Log);
          break;
        case checkIncludingPrograms:
          {
            // Unlike the watched-file path, this job reads the open document's source when the job
            // runs, so unsaved edits are checked.
            JarikoLinter.submitAsyncSyntaxCheckingJob(
                jarikoLspHandlerHelpers.getJardisSession(),
                uri,
                () -> {
                  jarikoLspHandlerHelpers.getWorkspaceMetadata().invalidateDiagnosticParams(uri);
                  String source = documents.getDocument(uri.toString()).getSource().toString();
                  jarikoLspHandlerHelpers
                      .getDocumentLinkProvider()
                      .createDocumentLinks(uri, source);
                  jarikoLspHandlerHelpers.getJarikoLinter().checkDocumentSyntax(uri, source);
                });
          }
          break;
        case virtualCoachComplete:
          {
            // Positions may arrive as decimal text, so they are parsed as doubles and rounded; for
            // example "7.0" gives 7 and "2.5" gives 3.
            Integer line = (int) Math.round(Double.parseDouble("" + params.getArguments()[1]));
            Integer character = (int) Math.round(Double.parseDouble("" + params.getArguments()[2]));
            String prompt = "" + params.getArguments()[3];
            Position start = new Position(line, character);
            // Start and end are the same position, so the edit inserts text without replacing any.
            Range range = new Range(start, start);
            EditingDocument editingDocument = documents.getDocument(uri.toString());
            VirtualCoach virtualCoach = new VirtualCoach(jarikoLspHandlerHelpers.getJardisSession());
            StringBuilder completion = new StringBuilder();
            // Whatever the coach has appended by the time complete returns is sent as one edit at
            // the cursor position.
            virtualCoach.complete(
                LanguageCompletion.rpgle,
                prompt,
                completion::append
            );
            editingDocument.sendApplyEdit(
                jarikoLspHandlerHelpers.getContext(), range, completion.toString());
          }
          break;
        default:
          throw new IllegalArgumentException(remoteCommand + " ");
      }
    } catch (Exception e ) {
      // Any failure inside the try, including a bad argument or an unopened document, reaches the
      // client as a HandlingRequestError.
      throw new HandlingRequestError(e);
    } finally{
      // Runs on success and on failure, so a progress that was begun is always ended.
      if (workDoneProgressFactory != null) {
        workDoneProgressFactory.end("");
      }
    }
    // The request result is simply the original argument array.
    return params.getArguments();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onDidChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params)
      throws HandlingRequestError {
    LOGGER.debug("onDidChangeWorkspaceFolders: {}", params);
    try {
      // The folder list in params is not used; the client is asked for its full current list, and
      // the session is updated when the reply arrives.
      jarikoLspHandlerHelpers
          .getContext()
          .sendRequestMessage(
              "workspace/workspaceFolders",
              null,
              (responseMessage) -> {
                // Each folder in the reply is expected to be a map with "uri" and "name" keys,
                // which become a WorkspaceFolder.
                List<Map<String, String>> result = (List<Map<String, String>>) responseMessage.getResult();
                jarikoLspHandlerHelpers.getJardisSession().setUserWorkspaceFolders(
                    result.stream().map(
                            stringStringMap -> new WorkspaceFolder(stringStringMap.get("uri"), stringStringMap.get("name")))
                        .collect(Collectors.toList()));
                // The debuggee context is refreshed after the session holds the new folders, so it
                // sees the updated list.
                JarikoLspHandler.refreshJarikoDebuggeeContext(jarikoLspHandlerHelpers.getContext());
                // The message is sent only when the linter reports background indexing as active
                // at the time of the reply.
                if (jarikoLspHandlerHelpers.getJarikoLinter().isBackgroundIndexing()) {
                  sendWindowMessage("Background indexing stopped, if you want to enable you need click on "
                          + RemoteCommand.startBackgroundIndexing.getTitle(), MessageType.Log);
                }
                JarikoLspHandler.onChangeWorkspaceFolders(jarikoLspHandlerHelpers.getJardisSession(),
                    jarikoLspHandlerHelpers.getContext());

              });
    } catch (IOException e) {
      // Only a failure to send the request is wrapped here; errors inside the reply callback occur
      // later and do not reach this catch.
      throw new HandlingRequestError(e);
    }
  }

  /**
   * Sends the text to the client's log output; a send failure is logged and not rethrown, so
   * callers never fail because of messaging.
   */
  private void sendLogMessage(String message, MessageType messageType) {
    LogMessageParams logMessageParams = new LogMessageParams();
    logMessageParams.setType(messageType);
    logMessageParams.setMessage(message);
    try {
      jarikoLspHandlerHelpers.getContext().sendLogMessage(logMessageParams);
    } catch (IOException e) {
      LOGGER.error("Cannot send message: " + logMessageParams.getMessage());
    }
  }

  /**
   * Same as sendLogMessage, but the text is shown to the user as a window message.
   */
  private void sendWindowMessage(String message, MessageType messageType) {
    ShowMessageParams messageParams = new ShowMessageParams();
    messageParams.setType(messageType);
    messageParams.setMessage(message);
    try {
      jarikoLspHandlerHelpers.getContext().sendWindowShowMessage(messageParams);
    } catch (IOException e) {
      LOGGER.error("Cannot send message: " + messageParams.getMessage());
    }
  }
}
