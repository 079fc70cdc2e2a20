package com.telbetix.kokos.sdk.model.dto;

import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A source library as it travels in a payload: its repository and its path as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceLibraryDTO {

    @JsonProperty("repo")
    private String repo;

    @JsonProperty("path")
    private String path;

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Jackson needs this no-argument constructor to create the object before setting the fields.
     */
    public SourceLibraryDTO() {
    }

    /**
     * The library must not be null. A null path stays null; any other path is sent as its toString
     * text.
     */
    public SourceLibraryDTO(SourceLibrary library) {
        this.repo = library.getRepo();
        this.path = library.getPath() == null ? null : library.getPath().toString();
    }
}
