/*
 * API versions passed to service callers; V1 is marked deprecated.
 */
package com.telbetix.kokos.sdk.model;

public enum ApiVersion {
    @Deprecated
    V1,
    V2
}
