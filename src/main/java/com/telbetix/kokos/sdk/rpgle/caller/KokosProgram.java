package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

public abstract class KokosProgram implements Closeable {
  private ProgramCaller programCaller;

  /**
   * Stores the caller so getFun, getOut and the other helpers work during the abstract execute.
   * Calling them before this throws NullPointerException.
   */
  public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ProgramCaller programCaller) throws Exception {
    this.programCaller  = programCaller;
    return execute(params, programCaller.getExecutionContext());
  }

  public abstract LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception;

  /**
   * Does nothing by default; subclasses override it to release resources.
   */
  @Override
  public void close() throws IOException { }

  public Fun getFun() {return this.programCaller.getFun();}
  public OutputStream getOut() {return this.programCaller.getOut();}
  public TelbetixDataStructurePrinter getTelbetixDataStructurePrinter() {return this.programCaller.getTelbetixDataStructurePrinter();}

  public LinkedHashMap<String, Value> callProgram(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
    return this.programCaller.call(programName, programParams);
  }

  /**
   * It creates an instance of {@link RpgProgramHelper} for the program with the specified name. This method calls
   * its {@link ProgramCaller}'s getRpgProgramHelper method to create the helper object.
   *
   * @param programName The name of the program for which to create a helper object.
   * @return An instance of {@link RpgProgramHelper}.
   */
  public RpgProgramHelper getRpgProgramHelper(String programName) {
    return this.programCaller.getRpgProgramHelper(programName);
  }

  public JaxContext getJaxContext() {
    return this.programCaller.getJaxContext();
  }
}
