/*
 * Repository exception raised with one fixed message and no cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class RepositoryMethodNotSupported extends RepositoryException {

    public RepositoryMethodNotSupported() {
        super("Repository method not supported");
    }

}
