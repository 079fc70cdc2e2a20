/*
 * Lists the four values that a WorkzResponseDto can carry in its required status field.
 */
package com.telbetix.kokos.sdk.model.dto.workz;

public enum WorkzStatus {
  UP,
  DOWN,
  DEGRADED,
  NOT_IMPLEMENTED
}
