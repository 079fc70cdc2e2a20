/*
 * One completion entry: label is the text shown and inserted, kind is sent as its protocol number,
 * and detail adds a short description.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * An item of a completion list; data carries what completionItem/resolve needs.
 */
public class CompletionItem {
    private String label;
    private CompletionItemKind kind;
    private String detail;
    /**
     * The client does not read this; it returns the value in completionItem/resolve so the server
     * can finish the item later.
     */
    private Object data;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setKind(CompletionItemKind kind) {
        this.kind = kind;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
