/*
 * Names the optional features a repository reports through getSupportedCapabilities.
 */
package com.telbetix.kokos.sdk.entity.repository;

/**
 * The Enum EntityRepositoryCapability.
 */
public enum EntityRepositoryCapability {

    SORTING,
    FILTERING,
}
