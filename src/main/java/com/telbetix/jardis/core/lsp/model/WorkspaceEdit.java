/*
 * Holds a workspace edit as three optional parts, each null until set: text edits grouped by
 * string key, annotations by string key, and an untyped list of document changes.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;
import java.util.Map;

public class WorkspaceEdit {

    private Map<String, List<TextEdit>> changes;
    private Map<String, ChangeAnnotation> changeAnnotations;
    /**
     * Typed as Object, so Gson reads each entry as generic maps, lists and primitives rather than
     * typed edit objects.
     */
    private List<Object> documentChanges;

    public Map<String, List<TextEdit>> getChanges() {
        return changes;
    }

    public void setChanges(final Map<String, List<TextEdit>> changes) {
        this.changes = changes;
    }

    public List<Object> getDocumentChanges() {
        return documentChanges;
    }

    public void setDocumentChanges(final List<Object> documentChanges) {
        this.documentChanges = documentChanges;
    }

    public Map<String, ChangeAnnotation> getChangeAnnotations() {
        return changeAnnotations;
    }

    public void setChangeAnnotations(final Map<String, ChangeAnnotation> changeAnnotations) {
        this.changeAnnotations = changeAnnotations;
    }
}
