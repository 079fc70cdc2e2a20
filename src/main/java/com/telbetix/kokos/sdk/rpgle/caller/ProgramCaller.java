package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.dspfparser.linesclassifier.DSPFRecord;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.rpgparser.execution.DspfConfig;
import com.telbetix.rpgparser.interpreter.OnExfmtResponse;
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kotlin.jvm.functions.Function2;

/**
 * This class represents a program caller.
 * The program caller is responsible for tying
 * together the program to be called,
 * specified by its name,
 * with the given parameters,
 * defined by their LinkedHashmap,
 * to then call the appropriate unit of code.
 * Then this class will take returned parameters
 * and return them to the initial caller.
 * <p>
 * Avoid having JCLs in RPG switch statement and instead
 * call this executor if the program to call is of
 * a Kokos-compatible unit. <br/>
 * This mechanism helps that programs can be called
 * programmatically instead of having to create
 * a big if-else list. <br/>
 * <p>
 * The ProgramCaller also holds a program session cache
 * as well as providing the means to execute CALLP programs
 * in an RPG program.
 * </p>
 */
public class ProgramCaller {
  public static final String DEFAULT_PROGRAM_PACKAGE = "com.telbetix.kokos.program";
  private String programPackage;
  private final Map<String, KokosProgram> programSessionCache;
  private final TelbetixDataStructurePrinter printer;
  private SystemInterface systemInterface;
  private final JaxContext jaxContext;
  private Fun fun;
  private final ExecutionContext context;
  private final OutputStream out;

  /**
   * Null until set; it is only held here for callers to read.
   */
  private Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt = null;
  private DspfConfig dspfConfig = null;

  public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out) {
    // Without a system interface, one is built lazily in getRpgProgramHelper.
    this(fun, context, out, null, TelbetixDataStructurePrinterManager.createPrinter(false));
  }

  public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out, SystemInterface systemInterface, TelbetixDataStructurePrinter printer) {
    this.programSessionCache = new HashMap<>();
    this.printer = printer;
    this.programPackage = DEFAULT_PROGRAM_PACKAGE;
    this.systemInterface = systemInterface;
    this.fun       = fun;
    this.context   = context;
    this.out       = out;
    this.jaxContext = new JaxContext();
  }

  /**
   * Same as the other five-argument constructor, with printer and systemInterface in swapped
   * order.
   */
  @SuppressWarnings("unused")
  public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer, SystemInterface systemInterface) {
    this.programSessionCache = new HashMap<>();
    this.printer = printer;
    this.programPackage = DEFAULT_PROGRAM_PACKAGE;
    this.systemInterface = systemInterface;
    this.fun       = fun;
    this.context   = context;
    this.out       = out;
    this.jaxContext = new JaxContext();
  }

  /**
   * This method has to be called for executing the program call and to return the result parameters.
   * If the program is not found, the provided routine will be executed to determine which I/O to associate.
   *
   * @param programName the name of the program which is about to be called
   * @param programParams the program params to call
   * @param onNotFoundDopedProgram the default program to call in case it isn't found locally
   * @return the returned parameters after invoking said program
   * @throws Exception in case any invoked program throws one.
   */
  public LinkedHashMap<String, Value> call(String programName, LinkedHashMap<String, Value> programParams, Supplier<LinkedHashMap<String, Value>> onNotFoundDopedProgram) throws Exception {

    Objects.requireNonNull(onNotFoundDopedProgram, "onNotFoundDopedProgram cannot be null");

    // Check if the alias exists
    Registry registry = getExecutionContext().getApp().getRegistry();
    // An alias mapped to null throws an exception; a missing alias leaves the fun unchanged.
    if (registry.getAliases().containsKey(programName)) {
      String serviceName = registry.getAliases().get(programName);
      if (serviceName == null) {
        throw new Exception("Mapping between alias (" + programName + ") and service not exist");
      }
      // Rewrites the service on the shared fun, so the change is visible to later callers of
      // getFun.
      fun.setService(serviceName);
    }

    // Check if the service is local or delegated to another micro executor
    String handler = registry.getServices().get(programName);
    // A service registered to another micro executor is called remotely as an EXB fun. Parameters
    // are encoded into its INPUT, and outputs are rebuilt from the returned table.
    if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {

      Fun newFun = new Fun();
      newFun.setComponent("EXB");
      newFun.setService(programName);
      newFun.setFunction("");
      String input = RpgProgramHelper.buildFunInputFromEntry(programParams);
      newFun.setINPUT(input);
      TelbetixDataTable response = context.executeFun(newFun, TelbetixDataTable.class);
      RpgProgramHelper.ProgramEntry entry = this.getRpgProgramHelper(programName).newProgramEntry();
      return entry.getParamsFromTelbetixTable(response);

    } else {

      try {

        // Check if the program is already being handled inside the Batch running across more RPG programs.
        if (this.programSessionCache.containsKey(programName)) {
          KokosProgram instance = this.programSessionCache.get(programName);
          if (instance instanceof KokosStatefulProgram) {
            return ((KokosStatefulProgram) instance).executeWithCache(programParams, this, programName);
          }
          return instance.execute(programParams, this);
        } else {
          // The class name comes from the RPG alias when one exists, but the cache key stays the
          // requested name.
          String concreteProgram = context.getApp().getRegistry().getRpgProgramsAliases().getOrDefault(programName, programName);
          // The program is not being manipulated inside the Batch. Executes and shelves it.
          @SuppressWarnings("unchecked")
          Class<? extends KokosProgram> program = (Class<? extends KokosProgram>)
            Class.forName(programPackage + "." + concreteProgram);
          // Requires a public no-argument constructor; other reflective failures propagate as
          // exceptions.
          KokosProgram programInstance = program.getDeclaredConstructor().newInstance();
          // Cached before execution, so an instance whose first execute throws is still reused.
          this.programSessionCache.put(programName, programInstance);

          if (programInstance instanceof KokosStatefulProgram) {
            return ((KokosStatefulProgram) programInstance).executeWithCache(programParams, this, programName);
          }
          return programInstance.execute(programParams, this);
        }
      } catch (ClassNotFoundException e) {
        // Only a missing class triggers the fallback; any other failure propagates.
        return onNotFoundDopedProgram.get();
      }
    }
  }

  /**
   * This method has to be called for executing the program call and to return the result parameters
   *
   * @param programName the name of the program which is about to be called
   * @param programParams the program params to call
   * @return the returned parameters after invoking said program
   * @throws Exception in case any invoked program throws one.
   */
  public LinkedHashMap<String, Value> call(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
    // Falls back to interpreting the program as RPGLE, and wraps checked exceptions because a
    // Supplier cannot throw them.
    return call(programName, programParams, ()-> {
      try {
        // It can be an RPGLE program call
        RpgleProgramCaller caller = new RpgleProgramCaller(this);
        return caller.dispatch(programName, programParams);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * It creates an instance of {@link RpgProgramHelper} for the program with the specified name.
   * This method is used to create a helper object for the specified program.
   *
   * @param programName The name of the program for which to create a helper object.
   * @return An instance of {@link RpgProgramHelper}.
   */
  public RpgProgramHelper getRpgProgramHelper(String programName) {
    if (systemInterface == null) {
      // Created once and then reused for all later helpers.
      systemInterface = JarikoCaller.createJarikoDebugeeContext(this).getJavaSystemInterface();
    }
    return new RpgProgramHelper(systemInterface, programName);
  }

  public Fun getFun() { return this.fun; }

  public void setFun(Fun fun) {this.fun = fun;}
  public ExecutionContext getExecutionContext() { return this.context; }
  public OutputStream getOut() { return this.out; }

  public void changeProgramPackage(String programPackage) {
    this.programPackage = programPackage;
  }

  public TelbetixDataStructurePrinter getTelbetixDataStructurePrinter() { return this.printer; }
  public JaxContext getJaxContext() {
    return jaxContext;
  }

  public Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> getOnExfmt() {
    return this.onExfmt;
  }

  public void setOnExfmt(Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt) {
    this.onExfmt = onExfmt;
  }

  public DspfConfig getDspfConfig() {
    return dspfConfig;
  }

  public void setDspfConfig(DspfConfig dspfConfig) {
    this.dspfConfig = dspfConfig;
  }

}
