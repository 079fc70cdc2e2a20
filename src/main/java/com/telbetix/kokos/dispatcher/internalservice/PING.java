package com.telbetix.kokos.dispatcher.internalservice;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;

/**
 * Minimal liveness endpoint bound to the empty method name.
 */
public class PING extends KokosService {

  /**
   * Generates a simple XML document indicating server availability. This method does not perform
   * any operations on the server; it simply writes the raw XML string to the response.
   * Commonly used as a basic health check or connectivity test.
   *
   * @param fun The Fun object representing the request parameters (not used in this method).
   * @param context The execution context of the current request (not used in this method).
   * @throws Exception If an unexpected error occurs during the execution of the method.
   */
  @ServiceMethod("")
  public void ping(Fun fun, ExecutionContext context) throws Exception {
    // Fixed answer with no server work, so a reply proves only that dispatching runs.
    writeRawData("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ping></ping>");
  }
}
