/*
 * Turns compiler errors into LSP diagnostics and publishes them per source: a program and each
 * copy it includes. checkDocumentSyntax runs on background jobs submitted through
 * submitAsyncSyntaxCheckingJob. For a program it compiles, groups errors by source URI and
 * publishes every group, including empty ones for sources that had diagnostics in the previous
 * check. It then stores that map in the program's metadata, so the next check can clear them. The
 * backgroundIndexing flag is shared with the handler's indexing loop.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.model.Diagnostic;
import com.telbetix.jardis.core.lsp.model.DiagnosticSeverity;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the syntax of documents and publishes their diagnostics, keeping them in the metadata.
 */
public class JarikoLinter {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLinter.class);
    private final JarikoLspHandlerHelpers helpers;
    /**
     * volatile because it is set by request handlers and read by the indexing job on a worker
     * thread.
     */
    private volatile boolean backgroundIndexing;

    JarikoLinter(JarikoLspHandlerHelpers helpers) {
        this.helpers = helpers;
    }

    /**
     * Runs the check in the background; a check of the same document still running is asked to
     * stop.
     */
    public static Future submitAsyncSyntaxCheckingJob(JardisSession jardisSession, URI uri, Runnable job) {
        // The job name is built from the URI, which is what ties the jobs of one document
        // together; the final callback only logs.
        return LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "syntaxChecking:" + uri, jardisSession, job, false,
                completable -> LOGGER.debug("Stopping the previous check of {}", uri));
    }

    public boolean isBackgroundIndexing() {
        return backgroundIndexing;
    }

    public void setBackgroundIndexing(boolean backgroundIndexing) {
        this.backgroundIndexing = backgroundIndexing;
    }

    /**
     * Checks a program and publishes its diagnostics, by source; for a copy, checks the programs
     * known to include it.
     */
    public void checkDocumentSyntax(URI uri, String text) {
        // A copy is never compiled alone; it is checked through its parents, and if no metadata
        // records it, nothing is checked and no diagnostics change.
        if (JarikoUtils.isCopy(uri)) {
            DocumentMetadata copyMetadata = helpers.getWorkspaceMetadata().getDocumentMetadata(uri);
            if (copyMetadata != null) {
                // Each parent is checked in turn on this thread, through a recursive call that
                // takes the program branch.
                for (URI parent : ((CopyMetadata) copyMetadata).getParents()) {
                    EditingDocument opened = JarikoLspHandler.getOpenedDocuments(helpers.getContext()).getDocument(parent.toString());
                    try {
                        // An open parent's editor text is used so unsaved edits are checked; a
                        // parent not open is loaded through a workspace manager created for it.
                        checkDocumentSyntax(parent, opened != null ? opened.getSource().toString()
                                : JarikoUtils.createWorkspaceMgr(helpers.getContext(), helpers.getJardisSession()).load(parent));
                    } catch (IOException e) {
                        // A parent that cannot be read is logged and skipped, so the remaining
                        // parents are still checked.
                        LOGGER.error("Cannot check " + parent, e);
                    }
                }
            }
            return;
        }
        EditingDocument document = JarikoLspHandler.getOpenedDocuments(helpers.getContext()).getDocument(uri.toString());
        if (document != null) {
            // Marks the open document while its check runs; the finally block clears the mark even
            // if the check throws.
            document.setCheckingSyntax(true);
        }
        try {
            List<ErrorEvent> errorEvents = new ArrayList<>();
            // The copy-block and parsed-line consumers do nothing, since only errors are needed
            // here.
            new JarikoCompiler(helpers.getContext()).checkSyntax(text, copyBlocks -> {
            }, errorEvents::add, line -> {
            });
            Map<String, PublishDiagnosticsParams> diagnostics = new LinkedHashMap<>();
            // The program's own entry is always present and first, so its diagnostics are cleared
            // when the check finds no error.
            diagnostics.put(uri.toString(), new PublishDiagnosticsParams(uri.toString(), new ArrayList<>()));
            DocumentMetadata previous = helpers.getWorkspaceMetadata().getDocumentMetadata(uri);
            // Sources that had diagnostics last time get empty entries, and publishing those
            // clears markers in copies that are now clean; stored metadata of a program URI is
            // cast to ProgramMetadata.
            if (previous != null && ((ProgramMetadata) previous).getSourceIdToPublishDiagnosticsParams() != null) {
                for (String sourceId : ((ProgramMetadata) previous).getSourceIdToPublishDiagnosticsParams().keySet()) {
                    diagnostics.putIfAbsent(sourceId, new PublishDiagnosticsParams(sourceId, new ArrayList<>()));
                }
            }
            for (ErrorEvent errorEvent : errorEvents) {
                SourceReference reference = errorEvent.getSourceReference();
                String sourceUri = uri.toString();
                // Errors located in a copy go to the copy's URI, resolved from its source id
                // through the program finders; if no URI is found, the error stays on the program.
                if (reference != null && reference.getSourceReferenceType() == SourceReferenceType.Copy) {
                    URI copyUri = JarikoUtils.sourceUriSupplier(JarikoLspHandler.getJarikoDebugeeContext(helpers.getContext())::getProgramFinders)
                            .apply(reference.getSourceId());
                    sourceUri = copyUri != null ? copyUri.toString() : sourceUri;
                }
                // Example: two errors in the program and one in copy C give a list of two for the
                // program, a list of one for C, and empty lists for any earlier source now clean.
                diagnostics.computeIfAbsent(sourceUri, key -> new PublishDiagnosticsParams(key, new ArrayList<>()))
                        .getDiagnostics().add(new Diagnostic(range(reference), DiagnosticSeverity.Error, "jariko",
                                JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage()).trim()));
            }
            for (PublishDiagnosticsParams params : diagnostics.values()) {
                // Every entry is published, empty ones included.
                helpers.getContext().publishDiagnosticParams(params);
            }
            DocumentMetadata metadata = helpers.getWorkspaceMetadata().getDocumentMetadata(uri);
            // A program checked for the first time gets new ProgramMetadata; the stored map
            // becomes the previous diagnostics of the next check.
            ProgramMetadata programMetadata = metadata != null ? (ProgramMetadata) metadata : new ProgramMetadata(uri);
            programMetadata.setSourceIdToPublishDiagnosticsParams(diagnostics);
            helpers.getWorkspaceMetadata().storeDocumentMetadata(programMetadata);
        } catch (IOException e) {
            // An I/O failure while checking or publishing is reported to the client, and the
            // metadata is left as it was.
            helpers.getContext().sendError("Cannot check " + uri, e);
        } finally {
            if (document != null) {
                document.setCheckingSyntax(false);
            }
        }
    }

    /**
     * Clears the diagnostics shown for the document.
     */
    public void resetPublishDiagnosticsParams(URI uri) {
        try {
            // Publishing an empty list tells the client to drop the markers of that URI.
            helpers.getContext().publishDiagnosticParams(new PublishDiagnosticsParams(uri.toString(), new ArrayList<>()));
        } catch (IOException e) {
            LOGGER.error("Cannot reset the diagnostics of " + uri, e);
        }
    }

    private static Range range(SourceReference reference) {
        if (reference == null) {
            return new Range(new Position(0, 0), new Position(0, 0));
        }
        int line = Math.max(reference.getRelativeLine() - 1, 0);
        if (reference.getPosition() == null) {
            // Without a position the diagnostic is an empty range at the start of the line.
            return new Range(new Position(line, 0), new Position(line, 0));
        }
        // The range stays on one line, from the start column to the end column of the reference's
        // position.
        return new Range(new Position(line, reference.getPosition().getStart().getColumn()),
                new Position(line, reference.getPosition().getEnd().getColumn()));
    }
}
