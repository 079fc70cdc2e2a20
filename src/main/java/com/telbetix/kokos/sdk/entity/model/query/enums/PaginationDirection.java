/*
 * Lists the two directions pagination can move: next and previous.
 */
package com.telbetix.kokos.sdk.entity.model.query.enums;

public enum PaginationDirection {
    NEXT,
    PREVIOUS;
}
