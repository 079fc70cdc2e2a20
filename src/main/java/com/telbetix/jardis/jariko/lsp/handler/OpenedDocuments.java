package com.telbetix.jardis.jariko.lsp.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The documents open in the client, by their uri as the client writes it.
 */
public class OpenedDocuments {
    /**
     * Keys are compared as plain strings, so two spellings of one file's uri are two entries.
     */
    private final Map<String, EditingDocument> documents = new ConcurrentHashMap<>();

    public EditingDocument getDocument(String uri) {
        return documents.get(uri);
    }

    /**
     * Opening a uri that is already open replaces its document with a fresh one.
     */
    EditingDocument open(String uri, String text) {
        EditingDocument document = new EditingDocument(uri, text);
        documents.put(uri, document);
        return document;
    }

    /**
     * Closing a uri that is not open does nothing.
     */
    void close(String uri) {
        documents.remove(uri);
    }
}
