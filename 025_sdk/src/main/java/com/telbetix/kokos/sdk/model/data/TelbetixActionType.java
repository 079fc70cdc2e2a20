package com.telbetix.kokos.sdk.model.data;

/**
 * What an action asks the client to do: close the component, refresh it, or execute a FUN.
 */
public enum TelbetixActionType {
    CLOSE,
    REFRESH,
    EXECUTE
}
