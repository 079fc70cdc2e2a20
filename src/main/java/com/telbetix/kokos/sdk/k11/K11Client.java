/*
 * Base for pluggable clients: a subclass supplies invoke to build a table response. The handler
 * calls execute by reflection, which runs invoke and writes the table as JSON with status 200.
 */
package com.telbetix.kokos.sdk.k11;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11TableResponse;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.jetty.server.Response;

public abstract class K11Client {

  /**
   * Called only through execute, with the arguments the handler passes in.
   */
  public abstract K11TableResponse invoke(K11Config k11Config, String idConfig, Map<String, String> variables, String payload);

  public void execute(Response httpResponse, K11Config k11Config, String idConfig, Map<String, String> variables,
      String payload) throws JsonProcessingException {
    K11TableResponse response = invoke(k11Config, idConfig, variables, payload);

    // The status is set only after invoke returns; if invoke throws, nothing is written here.
    httpResponse.setStatus(200);

    // The last write; with no callback of its own, K11Handler completes the request when it is done.
    httpResponse.write(
        true,
        ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(response.getTable())),
        null);
  }

}
