package com.telbetix.kokos.dispatcher.internalservice;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Outbound connectivity check (the address is the system property kokos.internetCheck.url): success means it answered with a status from 200 to
 * 399.
 */
public class MU_265_01A extends KokosService {

  private static final String URL_ADDRESS = System.getProperty("kokos.internetCheck.url", "https://google.com");

  /**
   * Performs a health check by making an HTTP GET request to an external service. The result of the
   * check is written as an error or success message.
   *
   * @param fun The Fun object representing the request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an unexpected error occurs during execution.
   */
  @ServiceMethod(value = "HLT.CHK")
  public void healthCheck(Fun fun, ExecutionContext context) throws Exception {
    try {
      URI uri = new URI(URL_ADDRESS);
      HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setRequestMethod("GET");
      // Thirty seconds bounds only connecting; no read timeout is set, so a slow response can
      // still block.
      connection.setConnectTimeout(30000);
      connection.connect();
      int responseCode = connection.getResponseCode();
      // Accepts 200 through 399 inclusive; HttpURLConnection follows redirects by default, so a
      // 3xx seldom reaches here.
      if (!(responseCode < 200) && !(responseCode > 399)) {
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("OK")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.PM)
                .build());
      } else {
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("Http request status error")
                .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PM)
                .build());
      }
    } catch (IOException e) {
      writeMessage(
          TelbetixMessageBuilder.builder()
              .message(e.toString())
              .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
              .mode(TelbetixMessage.TelbetixMessageMode.PM)
              .build());
    }
  }
}
