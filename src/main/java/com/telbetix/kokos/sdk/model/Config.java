/*
 * Wraps a single filesystem Path, set directly or built from a ConfigDTO path string; the three
 * constants are names of standard configurations.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.model.dto.ConfigDTO;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Config {

    public static final String STD_CONFIG_TEST = "standard-test";
    public static final String STD_CONFIG_PROD = "standard";
    public static final String STD_CONFIG_USER = "standard-user";

    private Path path;

    public Config() {

    }

    /**
     * Paths.get throws InvalidPathException for an invalid path string and NullPointerException if
     * the DTO path is null.
     */
    public Config(ConfigDTO dto) {
        path = Paths.get(dto.getPath());
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

}
