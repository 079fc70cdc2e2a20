/*
 * Gives a program a value map that lasts across calls, loading it from program memory storage
 * before each execution and storing it back afterwards.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.rpgle.ProgramMemoryStorageManager;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link KokosProgram} child specialized for all programs that are interested in having a some memory over the
 * single-session program execution.
 */
public abstract class KokosStatefulProgram extends KokosProgram {
  /**
   * Every stateful program shares this activation group; the program name passed in keeps their
   * slices apart.
   */
  private static final String ACTIVATION_GROUP = KokosStatefulProgram.class.getName();
  protected Map<String, Value> sessionValues = new LinkedHashMap<>();
  public LinkedHashMap<String, Value> executeWithCache(
    LinkedHashMap<String, Value> params, ProgramCaller programCaller, String programName
  ) throws Exception {
    try (ProgramMemoryStorageManager redis = new ProgramMemoryStorageManager(programCaller.getExecutionContext())) {
      MemorySliceId memorySliceId = new MemorySliceId(ACTIVATION_GROUP, programName);
      // Replaces the map before execute, so subclasses read and change sessionValues during the
      // run.
      sessionValues = redis.load(memorySliceId);
      LinkedHashMap<String, Value> paramsOut = execute(params, programCaller);
      // Reached only if execute returns normally; a thrown exception skips the store.
      redis.store(memorySliceId, sessionValues);
      return paramsOut;
    }
  }
}
