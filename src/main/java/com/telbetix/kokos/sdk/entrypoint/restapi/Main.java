/*
 * Entry point that starts the REST server under the id ME_ID with the base
 * MicroExecutorConfiguration and no callback.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import com.telbetix.kokos.sdk.configuration.MicroExecutorConfiguration;

public class Main {

  public static final String ME_ID = "me-java-example";

  /**
   * Main method, Start Rest APi server
   */
  public static void main(String[] args) throws Exception {
    RestApi.startServer(ME_ID, MicroExecutorConfiguration.class);
  }
}
