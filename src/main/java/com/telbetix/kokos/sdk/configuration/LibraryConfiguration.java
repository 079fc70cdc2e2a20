package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A library of apps.yaml: its folder (variables allowed, a trailing /* takes every sub-folder)
 * and the repository it comes from.
 */
public class LibraryConfiguration {

    /**
     * Both fields bind to the YAML keys named here and stay null when a library entry omits them.
     */
    @JsonProperty("path")
    private String path;

    @JsonProperty("repo")
    private String repo;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }
}
