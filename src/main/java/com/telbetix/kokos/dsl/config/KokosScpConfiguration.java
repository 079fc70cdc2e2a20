package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.variable.ITelbetixVariableCallback;

/**
 * Source folder names, relative to each library; interpreters refuse normalized paths that fall
 * outside them.
 */
public class KokosScpConfiguration {
  /**
   * Scp_sch source path default
   */
  public static final String SCP_SCH_SOURCE_PATH = "SCP_SCH";

  /**
   * Scp_lay source path default
   */
  public static final String SCP_LAY_SOURCE_PATH = "SCP_LAY";

  /**
   * Scp_set source path default
   */
  public static final String SCP_SET_SOURCE_PATH = "SCP_SET";

  private static final KokosScpConfiguration INSTANCE = new KokosScpConfiguration();

  /**
   * Resolves the cache (&G00) and entity (&OA) variables of the interpreters; the program that
   * runs them sets it.
   */
  private ITelbetixVariableCallback variableCallback;

  public static KokosScpConfiguration getInstance() {
    return INSTANCE;
  }

  public ITelbetixVariableCallback getVariableCallback() {
    return variableCallback;
  }

  public void setVariableCallback(ITelbetixVariableCallback variableCallback) {
    this.variableCallback = variableCallback;
  }
}
