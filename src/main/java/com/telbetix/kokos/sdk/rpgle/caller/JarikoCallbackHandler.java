package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.JarikoTrace;
import com.telbetix.rpgparser.interpreter.RpgTrace;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The {@code JarikoCallbackHandler} class extends the {@code JarikoCallbackHandlerAdapter} class
 * and provides methods to handle various Jariko traces during the execution of an RPG program.
 * It also supports handling telemetry traces with an optional {@code JarikoCallbackTelemetryHandler}.
 */
public class JarikoCallbackHandler extends JarikoCallbackHandlerAdapter {

  /**
   * The {@code Map} of executed statements. The key is the name of the current program
   * and the value is the {@code Set} of executed statement numbers.
   */
  private final Map<String, Set<Integer>> executedStatements = new HashMap<>();

  /**
   * The {@code JarikoCallbackTelemetryHandler} to support telemetry traces.
   * If not provided during construction, a new one is created.
   */
  private JarikoCallbackTelemetryHandler telemetryHandler = new JarikoCallbackTelemetryHandler();

  /**
   * Constructs a new {@code JarikoCallbackHandler} with default values for telemetry traces.
   */
  public JarikoCallbackHandler() {}

  /**
   * Constructs a new {@code JarikoCallbackHandler} with the specified {@code JarikoCallbackTelemetryHandler}.
   *
   * @param telemetryHandler The {@code JarikoCallbackTelemetryHandler} to support telemetry traces.
   */
  public JarikoCallbackHandler(JarikoCallbackTelemetryHandler telemetryHandler) {
    // Replaces the default handler, which was already built from the global configuration before
    // this runs.
    this.telemetryHandler = telemetryHandler;
  }

  @Override
  public void onEnterPgm(String currentProgramName, ISymbolTable globalSymbolTable) {
    // Registers an empty set only on first entry, so re-entering a program keeps the statements
    // already recorded for it.
    this.executedStatements.computeIfAbsent(currentProgramName, k -> new HashSet<>());
  }

  @Override
  public void onEnterStatement(int executedStatement, SourceReference executedStatementSource) {
    if (executedStatementSource.getSourceReferenceType() == SourceReferenceType.Program) {
      // Assumes onEnterPgm already ran for this source id; otherwise get returns null and add
      // throws NullPointerException. Statements from non-program sources are not counted.
      this.executedStatements.get(executedStatementSource.getSourceId()).add(executedStatement);
    }
  }

  @Override
  public void onStartRpgTrace(RpgTrace trace) {
    // Trace events are forwarded unchanged, so trace stacks live only in the telemetry handler.
    this.telemetryHandler.onStartRpgTrace(trace);
  }

  @Override
  public void onFinishRpgTrace(RpgTrace trace) {
    this.telemetryHandler.onFinishRpgTrace(trace);
  }

  @Override
  public void onStartJarikoTrace(JarikoTrace trace) {
    this.telemetryHandler.onStartJarikoTrace(trace);
  }

  @Override
  public void onFinishJarikoTrace() {
    this.telemetryHandler.onFinishJarikoTrace();
  }

  /**
   * Returns the total number of executed statements across all programs.
   *
   * @return The total number of executed statements.
   */
  public int getStatementCount() {
    // Counts distinct statement numbers per program, not executions: a statement run 10 times
    // counts once. Two programs with 3 and 5 distinct statements give 8; no programs give 0.
    return this.executedStatements.values().stream().map(Set::size).reduce(0, Integer::sum);
  }

  /**
   * Returns the {@code JarikoCallbackTelemetryHandler} used to support telemetry traces.
   *
   * @return The {@code JarikoCallbackTelemetryHandler}.
   */
  public JarikoCallbackTelemetryHandler getTelemetryHandler() {
    return this.telemetryHandler;
  }
}
