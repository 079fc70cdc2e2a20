/*
 * Wraps a path string for a JSON path mapping.
 */
package com.telbetix.kokos.entities.model.definition;

public class JsonPath {
    String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    
}
