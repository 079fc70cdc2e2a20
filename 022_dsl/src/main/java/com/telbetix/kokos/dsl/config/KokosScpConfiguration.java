package com.telbetix.kokos.dsl.config;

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
}
