package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.JarikoTrace;
import com.telbetix.rpgparser.interpreter.RpgTrace;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

/**
 * The {@code IJarikoCallbackHandler} interface provides a contract for handling
 * various Jariko events during the execution of an RPG program. Implementations
 * of this interface can be used to monitor program entry, statement execution,
 * and Jariko and RPG traces.
 */
public interface IJarikoCallbackHandler {

  /**
   * Called when entering a new RPG program.
   *
   * @param currentProgramName The name of the RPG program being entered.
   * @param globalSymbolTable The global symbol table for the program.
   */
  void onEnterPgm(String currentProgramName, ISymbolTable globalSymbolTable);

  /**
   * Called when entering a statement within an RPG program.
   *
   * @param executedStatement The number of the executed statement.
   * @param executedStatementSource The source reference of the executed statement.
   */
  void onEnterStatement(int executedStatement, SourceReference executedStatementSource);

  /**
   * Called when starting a Jariko trace.
   *
   * @param jarikoTrace The Jariko trace being started.
   */
  void onStartJarikoTrace(JarikoTrace jarikoTrace);

  /**
   * Called when finishing a Jariko trace.
   */
  void onFinishJarikoTrace();

  /**
   * Called when starting an RPG trace.
   *
   * @param trace The RPG trace being started.
   */
  void onStartRpgTrace(RpgTrace trace);

  /**
   * Called when finishing an RPG trace.
   *
   * @param trace The RPG trace being finished.
   */
  void onFinishRpgTrace(RpgTrace trace);
}
