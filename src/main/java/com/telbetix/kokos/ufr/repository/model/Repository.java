package com.telbetix.kokos.ufr.repository.model;

/**
 * A configured J9 repository: its type and where it keeps its files (for a SHARE, the folder).
 */
public class Repository<T> {
    /**
     * Both fields are fixed at construction; neither is checked for null.
     */
    private final RepositoryType type;
    private final T location;

    public Repository(RepositoryType type, T location) {
        this.type = type;
        this.location = location;
    }

    public RepositoryType getType() {
        return type;
    }

    public T getLocation() {
        return location;
    }
}
