/*
 * One watched-file change, a uri with its change type, compared by value.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

/**
 * A change of a watched file.
 */
public class FileEvent {
    private String uri;
    private FileChangeType type;

    public String getUri() {
        return uri;
    }

    public FileChangeType getType() {
        return type;
    }

    /**
     * Two events are equal when both uri and type match, so a set drops a repeated change but
     * keeps a create and a delete of the same file apart.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileEvent fileEvent = (FileEvent) o;
        return Objects.equals(uri, fileEvent.uri) && type == fileEvent.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, type);
    }
}
