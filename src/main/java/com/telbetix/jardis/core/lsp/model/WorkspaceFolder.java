/*
 * Pairs a folder uri with its name; only the uri has a getter, and toString prints both.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A workspace folder of the client.
 */
public class WorkspaceFolder {
    private String uri;
    private String name;

    public WorkspaceFolder(String uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "WorkspaceFolder{uri=" + uri + ", name=" + name + '}';
    }
}
