/*
 * Lists the command names the server announces it can run through executeCommand.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * The commands the server executes.
 */
public class ExecuteCommandOptions {
    private List<String> commands;

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }
}
