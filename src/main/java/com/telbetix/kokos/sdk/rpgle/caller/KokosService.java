/*
 * Binds a ProgramCaller to a service and forwards execution to the parent class's four-argument
 * execute, passing along the caller's context, output stream and printer.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public abstract class KokosService extends com.telbetix.kokos.sdk.caller.KokosService {

  /**
   * Set by execute; callProgram and getRpgProgramHelper dereference it, so they must run after
   * execute.
   */
  protected ProgramCaller programCaller;

  public void execute(Fun fun, ProgramCaller programCaller) throws Throwable {
    this.programCaller = programCaller;
    this.execute(fun, programCaller.getExecutionContext(),programCaller.getOut(), programCaller.getTelbetixDataStructurePrinter());
  }

  public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
    return programCaller.call(programName, programParams);
  }

  public RpgProgramHelper getRpgProgramHelper(String programName) {
    return this.programCaller.getRpgProgramHelper(programName);
  }
}
