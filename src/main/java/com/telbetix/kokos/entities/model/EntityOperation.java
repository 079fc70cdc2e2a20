package com.telbetix.kokos.entities.model;

/**
 * Describes which storage operation is about to be invoked.
 */
public enum EntityOperation {
    /** Reading a single entity by id. */
    FIND_BY_ID,
    /** Inserting a new entity. */
    CREATE,
    /** Updating an existing entity. */
    UPDATE,
    /** Deleting an existing entity. */
    DELETE
}
