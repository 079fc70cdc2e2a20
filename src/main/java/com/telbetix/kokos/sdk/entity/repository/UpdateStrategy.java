package com.telbetix.kokos.sdk.entity.repository;

/**
 * Defines how repository updates should be merged with the current state of the entity.
 */
public enum UpdateStrategy {
  /**
   * Performs a partial update applying only the OAV values explicitly provided by the caller.
   */
  PATCH,

  /**
   * Replaces the whole entity with the provided payload, nullifying every OAV that was not sent.
   */
  REPLACE
}
