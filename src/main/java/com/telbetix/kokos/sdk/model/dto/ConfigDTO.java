package com.telbetix.kokos.sdk.model.dto;

/**
 * A configuration folder as it travels in JSON: its path.
 */
public class ConfigDTO {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
