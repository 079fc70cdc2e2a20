package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.rpgle.configuration.JarikoTracesConfiguration;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.rpgle.util.TraceStack;
import com.telbetix.rpgparser.interpreter.JarikoTrace;
import com.telbetix.rpgparser.interpreter.RpgTrace;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The {@code JarikoCallbackTelemetryHandler} class extends the {@code JarikoCallbackHandlerAdapter} class
 * and provides methods to handle telemetry traces during the execution of an RPG program.
 * It manages the start and end of Jariko traces and RPG traces and allows custom handlers to be set for each type of trace.
 */
public class JarikoCallbackTelemetryHandler extends JarikoCallbackHandlerAdapter {

  /**
   * The stack of Jariko traces.
   */
  TraceStack jarikoStack;

  /**
   * The stack of RPG traces.
   */
  TraceStack rpgleStack;

  /**
   * The {@code Consumer} to handle the start of Jariko traces.
   */
  Consumer<JarikoTrace> jarikoTraceConsumer = jarikoTrace -> { };

  /**
   * The {@code Consumer} to handle the start of RPG traces.
   */
  Consumer<RpgTrace> rpgTraceConsumer = rpgTrace -> { };

  /**
   * The {@code Runnable} to handle the end of Jariko traces.
   */
  Runnable jarikoTraceCloseNotifier = () -> { };

  /**
   * The {@code Consumer} to handle the end of RPG traces.
   */
  Consumer<RpgTrace> rpgTraceCloseConsumer = rpgTraceInput -> { };

  /**
   * Constructs a new {@code JarikoCallbackTelemetryHandler} with the {@code KokosRpgleConfiguration} instance specified.
   */
  public JarikoCallbackTelemetryHandler() {

    // Reads the global configuration singleton, so construction requires it to be initialised.
    JarikoTracesConfiguration options = KokosRpgleConfiguration.getInstance().getJarikoTraces();
    int maxJarikoTraces = options.getMaxJarikoTraces();
    int maxRpgTraces = options.getMaxRpgTraces();

    // Each stack is bounded independently by its configured maximum.
    this.jarikoStack = new TraceStack("JarikoTraces", maxJarikoTraces);
    this.rpgleStack = new TraceStack("RpgTraces", maxRpgTraces);
  }

  /**
   * Cleans up and closes the telemetry traces stacks.
   */
  public void cleanup(){
    this.jarikoStack.cleanup();
    this.rpgleStack.cleanup();
  }

  /**
   * Returns the stack of Jariko traces.
   *
   * @return The stack of Jariko traces.
   */
  public TraceStack getJarikoTraceStack() {
    return this.jarikoStack;
  }

  /**
   * Returns the stack of RPG traces.
   *
   * @return The stack of RPG traces.
   */
  public TraceStack getRpgTraceStack() {
    return this.rpgleStack;
  }

  /**
   * Sets the {@code Consumer} to handle the start of Jariko traces.
   *
   * @param consumer The {@code Consumer} to handle the start of Jariko traces.
   */
  public void setJarikoTraceConsumer(Consumer<JarikoTrace> consumer) {
    this.jarikoTraceConsumer = consumer;
  }

  /**
   * Sets the {@code Consumer} to handle the start of RPG traces.
   *
   * @param consumer The {@code Consumer} to handle the start of RPG traces.
   */
  public void setRpgTraceConsumer(Consumer<RpgTrace> consumer) {
    this.rpgTraceConsumer = consumer;
  }

  /**
   * Sets the {@code Runnable} to handle the end of Jariko traces.
   *
   * @param runnable The {@code Runnable} to handle the end of Jariko traces.
   */
  public void setJarikoTraceCloseNotifier(Runnable runnable) {
    this.jarikoTraceCloseNotifier = runnable;
  }

  /**
   * Sets the {@code Consumer} to handle the end of RPG traces.
   *
   * @param consumer The {@code Consumer} to handle the end of RPG traces.
   */
  public void setRpgTraceCloseConsumer(Consumer<RpgTrace> consumer) {
    this.rpgTraceCloseConsumer = consumer;
  }

  @Override
  public void onStartJarikoTrace(JarikoTrace jarikoTrace) {
    // The custom consumer runs before the span opens, so it sees the trace before the stack does.
    this.jarikoTraceConsumer.accept(jarikoTrace);
    this.openJarikoTraceSpan(jarikoTrace);
  }

  @Override
  public void onFinishJarikoTrace() {
    // The close notifier runs before the span is popped, so it still sees the trace open.
    this.jarikoTraceCloseNotifier.run();
    this.closeJarikoTraceSpan();
  }

  @Override
  public void onStartRpgTrace(RpgTrace rpgTrace) {
    this.rpgTraceConsumer.accept(rpgTrace);
    this.openRpgTraceSpan(rpgTrace);
  }

  @Override
  public void onFinishRpgTrace(RpgTrace rpgTrace) {
    // The close consumer runs while the span is still on the stack.
    this.rpgTraceCloseConsumer.accept(rpgTrace);
    this.closeRpgTraceSpan(rpgTrace);
  }

  /**
   * Opens a Jariko trace span.
   *
   * @param jarikoTrace The Jariko trace to open the span for.
   */
  private void openJarikoTraceSpan(JarikoTrace jarikoTrace) {

    String name = jarikoTrace.getKind().toString();
    String description = jarikoTrace.getDescription();
    // A blank description gives just the kind name; for example kind "PARSING" with description
    // "ABC" gives "PARSING - ABC".
    String id = description.isBlank() ? name : "%s - %s".formatted(name, description);

    this.jarikoStack.openTrace(id);
  }

  /**
   * Closes the Jariko trace span.
   */
  private void closeJarikoTraceSpan() {
    this.jarikoStack.closeTrace();
  }

  /**
   * Opens an RPG trace span.
   *
   * @param rpgTrace The RPG trace to open the span for.
   */
  private void openRpgTraceSpan(RpgTrace rpgTrace) {
    String id = rpgTrace.toString();
    this.rpgleStack.openTrace(id);
  }

  /**
   * Closes the RPG trace span.
   *
   * @param rpgTrace The RPG trace to close the span for.
   */
  private void closeRpgTraceSpan(RpgTrace rpgTrace) {
    // Captures are written onto the span before it closes; each key becomes an attribute prefixed
    // with "capture.".
    this.rpgleStack.inspectAndClose(span -> {
      Map<String,String> captures = rpgTrace.getCaptures();
      // Null captures add no attributes, but the span is still closed.
      if(captures != null) {
        captures.forEach((k, v) -> span.setAttribute("capture." + k, v));
      }
    });
  }
}
