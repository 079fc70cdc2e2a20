/*
 * A command for workspace/executeCommand: title is shown to the user, command names it, and
 * arguments is stored as given for the client to pass back when it runs the command.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A command the client runs through workspace/executeCommand.
 */
public class Command {
    private String title;
    private String command;
    private Object[] arguments;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }
}
