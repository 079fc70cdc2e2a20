/*
 * Unchecked exception for a failed repository lookup that keeps the looked-up name so callers can
 * read it back.
 */
package com.telbetix.kokos.sdk.entity.exception;

/**
 * Thrown when no EntityRepository is registered for the requested entity class.
 */
public class RepositoryNotFoundException extends RuntimeException {

    private final String entityClassName;

    public RepositoryNotFoundException(Class<?> entityClass) {
        // Forwards the fully qualified class name.
        this(entityClass.getName());
    }

    public RepositoryNotFoundException(String entityClassName) {
        super("No repository registered for entity class: " + entityClassName);
        // Stores the string as given. From resolveEntityClass it is type followed by parameter,
        // not a class name.
        this.entityClassName = entityClassName;
    }

    public String getEntityClassName() {
        return entityClassName;
    }
}
