/*
 * Lists four failure handling modes as enum constants in declaration order.
 */
package com.telbetix.jardis.core.lsp.model;

public enum FailureHandlingKind {
    abort,
    transactional,
    undo,
    textOnlyTransactional
}
