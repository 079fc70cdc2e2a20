/*
 * Four business log levels. WARNING is declared first, so its ordinal is 0.
 */
package com.telbetix.kokos.sdk.events.model;

public enum TelbetixBusinessLogLevelData {
    //@formatter:off
    WARNING,
    INFO,
    ERROR,
    CRITICAL
    //@formatter:on
}
