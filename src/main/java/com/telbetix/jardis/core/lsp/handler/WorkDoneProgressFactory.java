package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.ProgressParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressBegin;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCreateParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressEnd;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressReport;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>WorkDoneProgressFactory</h1>
 * The WorkDoneProgressFactory it's used to create a work done progress to the LSP client that will manage the progress internally
 * and optionally cancel it
 *
 */
public class WorkDoneProgressFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkDoneProgressFactory.class);
    /**
     * Attribute key under which a Completable keeps the set of tokens it has begun and not yet
     * ended.
     */
    private static final String COMPLETABLE_WORK_DONE_TOKEN = String.valueOf(WorkDoneProgressFactory.class) + ".COMPLETABLE_WORDONE_TOKEN";
    private final Context context;
    private final String workDoneToken;
    private final boolean cancellable;

    /**
     * A random UUID gives each progress its own token. The create request goes out at
     * construction. An error in the client's reply is thrown from the response callback; the
     * IOException covers only sending.
     */
    WorkDoneProgressFactory(Context context, boolean cancellable) throws IOException {
        this.context = context;
        this.workDoneToken = UUID.randomUUID().toString();
        this.cancellable = cancellable;
        WorkDoneProgressCreateParams<String> workDoneProgressCreateParams = new WorkDoneProgressCreateParams<>();
        workDoneProgressCreateParams.setToken(this.workDoneToken);
        this.context.sendRequestMessage("window/workDoneProgress/create", workDoneProgressCreateParams, responseMessage -> {
            if (responseMessage.getError() != null) throw new RuntimeException(responseMessage.getError().toString());
        });
    }

    /**
     * Returns the first registered job whose token set holds workDoneToken, or null if none does.
     * Jobs with no tokens yet are treated as having an empty set.
     */
    public static LspServiceWorkers.Completable getCompletableByWorkDoneToken(String workDoneToken) {
        Optional<LspServiceWorkers.Completable> completableOptional = LspServiceWorkers.getCompletables(completable -> {
            Set<String> workDoneTokens = (Set<String>) completable.getAttributes().getOrDefault(COMPLETABLE_WORK_DONE_TOKEN, new HashSet<>());
            return workDoneTokens.contains(workDoneToken);
        }).findFirst();
        return completableOptional.isPresent() ? completableOptional.get() : null;
    }

    /**
     * Starts a work done progress message to be sent to the LSP client
     *
     * @param title   the progress title
     * @param message the message to display in the client
     */
    public void begin(String title, String message) {
        WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
        begin.setTitle(title);
        begin.setMessage(message);
        begin.setCancellable(this.cancellable);
        // The begin notification is sent even outside a Completable, but then the token is never
        // registered.
        sendNotificationMessage(createProgressParams(begin));
        // Registering the token lets a client cancel for this progress find and stop the current
        // job.
        if (LspServiceWorkers.getCompletable() != null) {
            Set<String> workDoneTokens = (Set<String>) LspServiceWorkers.getCompletable().getAttributes().computeIfAbsent(COMPLETABLE_WORK_DONE_TOKEN, key -> new HashSet<>());
            workDoneTokens.add(this.workDoneToken);
        }
    }

    /**
     * Display a progress
     *
     * @param percentage the percentage of progress
     * @param message    the message to display in the client
     */
    public void report(int percentage, String message) {
        WorkDoneProgressReport report = new WorkDoneProgressReport();
        report.setMessage(message);
        // Passed through unchecked; LSP expects a value from 0 to 100.
        report.setPercentage(percentage);
        sendNotificationMessage(createProgressParams(report));
    }

    /**
     * Concludes a previously started a WorkDoneProgress by setting the specified
     * message and by removing the progress from the client
     *
     * @param message the message to display in the client
     */
    public void end(String message) {
        WorkDoneProgressEnd end = new WorkDoneProgressEnd();
        end.setMessage(message);
        sendNotificationMessage(createProgressParams(end));
        // Unregisters the token so a later cancel for it no longer reaches this job.
        if (LspServiceWorkers.getCompletable() != null) {
            Set<String> workDoneTokens = (Set<String>) LspServiceWorkers.getCompletable().getAttributes().computeIfAbsent(COMPLETABLE_WORK_DONE_TOKEN, key -> new HashSet<>());
            workDoneTokens.remove(this.workDoneToken);
        }
    }

    /**
     * Send failures are logged and dropped so progress reporting never aborts the job.
     */
    private void sendNotificationMessage(ProgressParams progressParams) {
        try {
            context.sendNotificationMessage("$/progress", progressParams);
        } catch (IOException e) {
            LOGGER.error("Cannot send notification message: " + progressParams, e);
        }
    }

    /**
     * Every notification from this instance carries the same token the client was asked to create.
     */
    private ProgressParams<String, Object> createProgressParams(Object value) {
        ProgressParams<String, Object> progressParams = new ProgressParams<>();
        progressParams.setToken(workDoneToken);
        progressParams.setValue(value);
        return progressParams;
    }

    /**
     * Creates a new WorkDoneProgress for the given server
     *
     * @param context     the server
     * @param cancellable if the progress can be cancelled by the client
     * @return the new WorkDoneProgressFactory instance
     * @throws IOException if an error occurs sending a work done progress requesting creation to the client
     */
    public static WorkDoneProgressFactory createWorkDoneProgressFactoryByServer(Context context, boolean cancellable) throws IOException {
        // Sends the create request before returning, so begin can be called right away.
        return new WorkDoneProgressFactory(context, cancellable);
    }

}
