package com.telbetix.jardis.jariko.lsp.model;

/**
 * The commands the client runs with workspace/executeCommand; the first argument is always the
 * uri of a document.
 */
public enum RemoteCommand {
    /**
     * The title is the label shown for the command. It is separate from the constant's name, which
     * does not change with it.
     */
    format("Format"),
    getAst("Get AST"),
    getSource("Get source"),
    getMetadata("Get metadata"),
    getSessionInfo("Get session info"),
    getJardisInfo("Get Jardis info"),
    deleteCache("Delete cache"),
    stopBackgroundIndexing("Stop background indexing"),
    startBackgroundIndexing("Start background indexing"),
    checkIncludingPrograms("Check including programs"),
    virtualCoachComplete("Virtual coach complete");

    private final String title;

    RemoteCommand(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
