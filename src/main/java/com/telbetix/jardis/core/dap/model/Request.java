package com.telbetix.jardis.core.dap.model;

/**
 * A request of the debug adapter protocol: the client numbers it with seq and names it with
 * command; the arguments depend on the command.
 */
public class Request<T> {
    private int seq;
    /**
     * Fixed to "request"; command selects the arguments type.
     */
    private String type = "request";
    protected String command;
    private T arguments;

    /**
     * The client's number for this request, which the matching Response carries as request_seq.
     */
    public int getSeq() {
        return seq;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public T getArguments() {
        return arguments;
    }

    public void setArguments(T arguments) {
        this.arguments = arguments;
    }
}
