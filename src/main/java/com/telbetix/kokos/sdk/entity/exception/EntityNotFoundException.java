/*
 * Signals that an entity could not be read, naming it either by id or by type, parameter and code,
 * and optionally wrapping the cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class EntityNotFoundException extends RepositoryException {

    public EntityNotFoundException(String id) {
        super("Cannot read entity with id: " + id);
    }

    public EntityNotFoundException(String id, Exception e) {
        super("Cannot read entity with id: " + id, e);
    }

    public EntityNotFoundException(String type, String parameter, String code) {
        super("Cannot read entity with type: " + type + ", parameter: " + parameter + ", code: " + code);
    }

}
