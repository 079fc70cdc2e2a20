package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.JarikoTrace;
import com.telbetix.rpgparser.interpreter.RpgTrace;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

/**
 * The {@code JarikoCallbackHandlerAdapter} class is an adapter implementation of the
 * {@code IJarikoCallbackHandler} interface. It provides empty implementations for all the
 * methods defined in the {@code IJarikoCallbackHandler} interface, allowing developers to
 * override only the methods they are interested in.
 *
 * This class is useful when implementing {@code IJarikoCallbackHandler} but only
 * a subset of the available methods are needed.
 */
public class JarikoCallbackHandlerAdapter implements IJarikoCallbackHandler {

  /**
   * This method is called when a new RPG program is entered.
   * Override this method to perform custom actions upon program entry.
   *
   * @param currentProgramName The name of the RPG program being entered.
   * @param globalSymbolTable  The global symbol table for the program.
   */
  @Override
  public void onEnterPgm(String currentProgramName, ISymbolTable globalSymbolTable) {

  }

  /**
   * This method is called when a statement within an RPG program is entered.
   * Override this method to perform custom actions upon statement entry.
   *
   * @param executedStatement       The number of the executed statement.
   * @param executedStatementSource The source reference of the executed statement.
   */
  @Override
  public void onEnterStatement(int executedStatement, SourceReference executedStatementSource) {

  }

  /**
   * This method is called when a Jariko trace starts.
   * Override this method to perform custom actions when a Jariko trace starts.
   *
   * @param jarikoTrace The Jariko trace being started.
   */
  @Override
  public void onStartJarikoTrace(JarikoTrace jarikoTrace) {

  }

  /**
   * This method is called when a Jariko trace finishes.
   * Override this method to perform custom actions when a Jariko trace finishes.
   */
  @Override
  public void onFinishJarikoTrace() {

  }

  /**
   * This method is called when an RPG trace starts.
   * Override this method to perform custom actions when an RPG trace starts.
   *
   * @param trace The RPG trace being started.
   */
  @Override
  public void onStartRpgTrace(RpgTrace trace) {

  }

  /**
   * This method is called when an RPG trace finishes.
   * Override this method to perform custom actions when an RPG trace finishes.
   *
   * @param trace The RPG trace being finished.
   */
  @Override
  public void onFinishRpgTrace(RpgTrace trace) {

  }
}
