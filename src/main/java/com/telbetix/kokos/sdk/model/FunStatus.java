package com.telbetix.kokos.sdk.model;

/**
 * State of a tracked FUN execution.
 */
public enum FunStatus {
    /**
     * Ordinals follow declaration order, so reordering the constants changes each ordinal().
     */
    RUNNING,
    COMPLETED,
    FAILED
}
