/*
 * Runs a program through JarikoCaller for a ProgramCaller and returns the named parameters that
 * the program reports.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class RpgleProgramCaller {
  private final ProgramCaller programCaller;

  public RpgleProgramCaller(ProgramCaller programCaller) {
    this.programCaller = programCaller;
  }

  public LinkedHashMap<String, Value> dispatch(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
    LinkedHashMap<String, Value> outputParams = new LinkedHashMap<>();

    JarikoCaller rpgleCaller = new JarikoCaller();
    // The callback copies each result's named parameters into outputParams; if it never fires, the
    // returned map is empty.
    rpgleCaller.call(programName, programParams, programCaller, result -> {
      outputParams.putAll(result.getNamedParams());
    });

    return outputParams;
  }
}
