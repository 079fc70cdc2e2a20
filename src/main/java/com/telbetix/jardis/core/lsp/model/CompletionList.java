/*
 * Result of completion. items starts empty, and getItems returns that same list for callers to
 * fill.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of textDocument/completion.
 */
public class CompletionList {
    private boolean isIncomplete;
    private List<CompletionItem> items = new ArrayList<>();

    public List<CompletionItem> getItems() {
        return items;
    }
}
