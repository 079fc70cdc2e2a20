/*
 * Three business result states, with names used exactly as written.
 */
package com.telbetix.kokos.sdk.events.model;

public enum TelbetixBusinessLevelData {
    SUCCESS,
    FALUIRE,
    UNAUTH
}
