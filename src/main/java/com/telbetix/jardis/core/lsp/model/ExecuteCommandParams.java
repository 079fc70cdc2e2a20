/*
 * Carries a command request: a command name, an argument array of element type T and a work-done
 * progress token whose accessors are the overrides required by WorkDoneProgressParams.
 */
package com.telbetix.jardis.core.lsp.model;

public class ExecuteCommandParams<ProgressToken, T> implements WorkDoneProgressParams<ProgressToken> {
  private ProgressToken workDoneToken;
  private String command;
  /**
   * Declared with brackets after the name, which is the same as T[] arguments; the array is stored
   * and returned by reference, not copied.
   */
  private T arguments[];

  public ExecuteCommandParams() { }

  @Override
  public ProgressToken getWorkDoneToken() {
    return workDoneToken;
  }

  @Override
  public void setWorkDoneToken(ProgressToken workDoneToken) {
    this.workDoneToken = workDoneToken;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public T[] getArguments() {
    return arguments;
  }

  public void setArguments(T[] arguments) {
    this.arguments = arguments;
  }

  @Override
  public String toString() {
    return "ExecuteCommandParams{" +
            "workDoneToken=" + workDoneToken +
            ", command=" + command +
            ", arguments=" + arguments +
            '}';
  }
}
