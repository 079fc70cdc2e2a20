package com.telbetix.jardis.core.lsp.model;

public class WorkspaceEditClientCapabilities {

    /**
     * The client supports versioned document changes in `WorkspaceEdit`s
     */
    private boolean documentChanges;

    /**
     * The resource operations the client supports.
     */
    private ResourceOperationKind[] resourceOperations;

    /**
     * The failure handling strategy of a client if applying the workspace edit fails.
     */
    private FailureHandlingKind failureHandling;

    /**
     * Whether the client normalizes line endings to the client specific
     * setting.
     */
    private boolean normalizesLineEndings;

    /**
     * Whether the client in general supports change annotations on text edits,
     * create file, rename file and delete file changes.
     */
    private ChangeAnnotationSupport changeAnnotationSupport;

    /**
     * The primitive booleans in this class default to false when never set.
     */
    public boolean isDocumentChanges() {
        return documentChanges;
    }

    public void setDocumentChanges(final boolean documentChanges) {
        this.documentChanges = documentChanges;
    }

    /**
     * Returns the stored array itself, so writes to its elements change this object's state.
     */
    public ResourceOperationKind[] getResourceOperations() {
        return resourceOperations;
    }

    /**
     * Keeps the caller's array without copying it; passing null leaves no operations listed.
     */
    public void setResourceOperations(final ResourceOperationKind[] resourceOperations) {
        this.resourceOperations = resourceOperations;
    }

    /**
     * Null until set; no default strategy is assigned here.
     */
    public FailureHandlingKind getFailureHandling() {
        return failureHandling;
    }

    public void setFailureHandling(final FailureHandlingKind failureHandling) {
        this.failureHandling = failureHandling;
    }

    public boolean isNormalizesLineEndings() {
        return normalizesLineEndings;
    }

    public void setNormalizesLineEndings(final boolean normalizesLineEndings) {
        this.normalizesLineEndings = normalizesLineEndings;
    }

    public ChangeAnnotationSupport getChangeAnnotationSupport() {
        return changeAnnotationSupport;
    }

    public void setChangeAnnotationSupport(final ChangeAnnotationSupport changeAnnotationSupport) {
        this.changeAnnotationSupport = changeAnnotationSupport;
    }

}
