package com.telbetix.kokos.sdk.model.data;

/**
 * What a {@link TelbetixAction} asks its client to do.
 */
public enum TelbetixActionType {
    /** Reload the component that ran the FUN. */
    REFRESH
}
