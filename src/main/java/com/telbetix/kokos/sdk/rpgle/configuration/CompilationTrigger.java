/*
 * Allowed values of the Jariko compilationTrigger setting, matched by exact name.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

public enum CompilationTrigger {
  NEVER,
  STARTUP,
  DEMAND
}
