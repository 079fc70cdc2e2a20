/*
 * Describes workspace-level client capabilities: three primitive flags, several nested capability
 * objects, and a static nested FileOperations holder of file-event flags. Primitive flags read as
 * false when unset, while every object-typed field is null until a setter runs or Gson fills it,
 * so callers must null-check nested objects before reading their flags. Both classes override
 * toString to print every field, giving one readable dump of the capability tree.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceClient {

    /**
     * Primitive, so a missing key and an explicit false cannot be told apart after reading.
     */
    private boolean applyEdit;
    private WorkspaceEditClientCapabilities workspaceEdit;
    private DidChangeConfigurationClientCapabilities didChangeConfiguration;
    private DidChangeWatchedFilesClientCapabilities didChangeWatchedFiles;
    private WorkspaceSymbolClientCapabilities symbol;
    private ExecuteCommandClientCapabilities executeCommand;
    private boolean workspaceFolders;
    private boolean configuration;
    private SemanticTokensWorkspaceClientCapabilities semanticTokens;
    private CodeLensWorkspaceClientCapabilities codeLens;
    /**
     * Null unless set; the nested holder's own flags mean something only once this reference is
     * non-null.
     */
    private FileOperations fileOperations;

    /**
     * Static nested, so it needs no enclosing WorkspaceClient instance and can be built and set on
     * its own.
     */
    public static final class FileOperations{
        /**
         * The only boxed field in this holder, so it can be null when the key is absent, unlike
         * the six primitive flags that default to false.
         */
        private Boolean dynamicRegistration;
        private boolean didCreate;
        private boolean willCreate;
        private boolean didRename;
        private boolean willRename;
        private boolean didDelete;
        private boolean willDelete;

        /**
         * Returns the boxed value; using it directly in a condition unboxes it and throws
         * NullPointerException when it was never set.
         */
        public Boolean isDynamicRegistration() {
            return dynamicRegistration;
        }

        public void setDynamicRegistration(final Boolean dynamicRegistration) {
            this.dynamicRegistration = dynamicRegistration;
        }

        public boolean isDidCreate() {
            return didCreate;
        }

        public void setDidCreate(final boolean didCreate) {
            this.didCreate = didCreate;
        }

        public boolean isWillCreate() {
            return willCreate;
        }

        public void setWillCreate(final boolean willCreate) {
            this.willCreate = willCreate;
        }

        public boolean isDidRename() {
            return didRename;
        }

        public void setDidRename(final boolean didRename) {
            this.didRename = didRename;
        }

        public boolean isWillRename() {
            return willRename;
        }

        public void setWillRename(final boolean willRename) {
            this.willRename = willRename;
        }

        public boolean isDidDelete() {
            return didDelete;
        }

        public void setDidDelete(final boolean didDelete) {
            this.didDelete = didDelete;
        }

        public boolean isWillDelete() {
            return willDelete;
        }

        public void setWillDelete(final boolean willDelete) {
            this.willDelete = willDelete;
        }

        @Override
        public String toString() {
            // Concatenation prints the boxed flag as null when unset and each primitive flag as
            // true or false.
            return "FileOperations{" +
                    "dynamicRegistration=" + dynamicRegistration +
                    ", didCreate=" + didCreate +
                    ", willCreate=" + willCreate +
                    ", didRename=" + didRename +
                    ", willRename=" + willRename +
                    ", didDelete=" + didDelete +
                    ", willDelete=" + willDelete +
                    '}';
        }
    }

    public boolean isApplyEdit() {
        return applyEdit;
    }

    public void setApplyEdit(final boolean applyEdit) {
        this.applyEdit = applyEdit;
    }

    public WorkspaceEditClientCapabilities getWorkspaceEdit() {
        return workspaceEdit;
    }

    public void setWorkspaceEdit(final WorkspaceEditClientCapabilities workspaceEdit) {
        this.workspaceEdit = workspaceEdit;
    }

    public DidChangeConfigurationClientCapabilities getDidChangeConfiguration() {
        return didChangeConfiguration;
    }

    public void setDidChangeConfiguration(final DidChangeConfigurationClientCapabilities didChangeConfiguration) {
        this.didChangeConfiguration = didChangeConfiguration;
    }

    public DidChangeWatchedFilesClientCapabilities getDidChangeWatchedFiles() {
        return didChangeWatchedFiles;
    }

    public void setDidChangeWatchedFiles(final DidChangeWatchedFilesClientCapabilities didChangeWatchedFiles) {
        this.didChangeWatchedFiles = didChangeWatchedFiles;
    }

    public ExecuteCommandClientCapabilities getExecuteCommand() {
        return executeCommand;
    }

    public void setExecuteCommand(final ExecuteCommandClientCapabilities executeCommand) {
        this.executeCommand = executeCommand;
    }

    /**
     * workspaceFolders and configuration are plain flags, and neither links to or checks any
     * nested object.
     */
    public boolean isWorkspaceFolders() {
        return workspaceFolders;
    }

    public void setWorkspaceFolders(final boolean workspaceFolders) {
        this.workspaceFolders = workspaceFolders;
    }

    public boolean isConfiguration() {
        return configuration;
    }

    public void setConfiguration(final boolean configuration) {
        this.configuration = configuration;
    }

    public SemanticTokensWorkspaceClientCapabilities getSemanticTokens() {
        return semanticTokens;
    }

    public void setSemanticTokens(final SemanticTokensWorkspaceClientCapabilities semanticTokens) {
        this.semanticTokens = semanticTokens;
    }

    public CodeLensWorkspaceClientCapabilities getCodeLens() {
        return codeLens;
    }

    public void setCodeLens(final CodeLensWorkspaceClientCapabilities codeLens) {
        this.codeLens = codeLens;
    }

    /**
     * Returns the stored FileOperations instance, not a copy, so flag changes made through it show
     * up here.
     */
    public FileOperations getFileOperations() {
        return fileOperations;
    }

    /**
     * Replacing this reference drops any earlier FileOperations holder, and passing null removes
     * it entirely.
     */
    public void setFileOperations(final FileOperations fileOperations) {
        this.fileOperations = fileOperations;
    }

    @Override
    public String toString() {
        // Nested objects are printed through their own toString and null references as null, so
        // each part of the output depends on the nested types.
        return "WorkspaceClient{" +
                "applyEdit=" + applyEdit +
                ", workspaceEdit=" + workspaceEdit +
                ", didChangeConfiguration=" + didChangeConfiguration +
                ", didChangeWatchedFiles=" + didChangeWatchedFiles +
                ", symbol=" + symbol +
                ", executeCommand=" + executeCommand +
                ", workspaceFolders=" + workspaceFolders +
                ", configuration=" + configuration +
                ", semanticTokens=" + semanticTokens +
                ", codeLens=" + codeLens +
                ", fileOperations=" + fileOperations +
                '}';
    }
}
