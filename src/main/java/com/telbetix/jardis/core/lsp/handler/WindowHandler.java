package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCancelParams;

/**
 * <h1>WindowHandler</h1>
 * WindowHandler handles the methods of the LSP portion regarding the
 * window/*
 */

public interface WindowHandler {
    /**
     * Tokens that are unknown or already ended are ignored; a matching job is only asked to stop.
     */
    default void onWorkDoneProgressCancel(WorkDoneProgressCancelParams<String> params) {
        LspServiceWorkers.Completable completable = WorkDoneProgressFactory.getCompletableByWorkDoneToken(params.getToken());
        if (completable != null) completable.stop();
    }
}
