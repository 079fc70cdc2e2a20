/*
 * Sends a function and its execution context as a JSON POST to a remote handler and streams the
 * response body into a caller-supplied OutputStream. The endpoint path is chosen at construction
 * from the API version. dispatch looks up the handler's base URL in the context's registry,
 * appends that path, and sends the request with a fresh HttpClient whose connect timeout comes
 * from MicroExecutorBaseConfiguration. Response bytes reach the stream chunk by chunk through the
 * private consumer record, and only after that is the status code checked.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.PayloadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

public class MicroExecutorServiceCaller {
  private static final String EXECUTE_FUN_V1 = "/api/v1/executeFun";
  private static final String EXECUTE_FUN_V2 = "/api/v2/executeFun";
  /**
   * Protected so a subclass constructor can replace it after this one runs; dispatch reads it on
   * every call.
   */
  protected String path;
  
  public MicroExecutorServiceCaller() {
    this(ApiVersion.V1);
  }
  
  /**
   * Any version other than V1 selects the V2 path.
   */
  public MicroExecutorServiceCaller(ApiVersion version) {
    path = (version.equals(ApiVersion.V1) 
        ? EXECUTE_FUN_V1
        : EXECUTE_FUN_V2);
  }

  /**
   * A handler missing from the registry raises the checked MicroExecutorServiceCallerException.
   * Transport or consumer failures, and any status outside 200 to 300 inclusive, raise
   * MicroExecutorServiceCallerUnhandledException. Because the body is streamed as it arrives, out
   * may already hold the bytes of an error response when the status check throws.
   */
  public void dispatch(String handler, Fun fun, ExecutionContext exeContext, OutputStream out)
      throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {

    String url = exeContext.getEnv().getRegistry().getHandlers().get(handler);
    if (url == null) {
      throw new MicroExecutorServiceCallerException("Handler " + handler + " not defined");
    }
    url += path;
    int responseCode = -1;
    // connectTimeout limits only connection setup, not the wait for the response body.
    try (HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance()
        .getTimeoutRequestOnExternalCall()))
        .build()) {

      ExecuteFunPayloadDTO payload = new ExecuteFunPayloadDTO(new FunDTO(fun), new ExecutionContextDTO(exeContext));

      String jsonPayload = PayloadUtils.serialize(payload);
      HttpRequest request = HttpRequest.newBuilder()
              .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
              .uri(URI.create(url))
              .headers("Content-Type", "application/json")
              .build();

      try (TelbetixSpan subSpan = new TelbetixSpan()) {
        subSpan.startSpan("Execute FUN over HTTP");
        // ofByteArrayConsumer passes each chunk as a present Optional and an empty Optional at end
        // of body, so the body is never buffered in memory here.
        HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArrayConsumer(new MicroExecutorResponseConsumer(out)));
        responseCode = response.statusCode();
      } catch (Exception e) {
        // Also wraps the RuntimeException that the consumer throws when writing to out fails.
        throw new MicroExecutorServiceCallerUnhandledException("Http request to '" + url + "' failed.", e);
      }
    }

    if(responseCode < 200 || responseCode > 300)
      throw new MicroExecutorServiceCallerUnhandledException("Http request to '" + url + "' failed. Response code: " + responseCode + ".");
  }

  /**
   * Each chunk is written and flushed immediately so readers of out see output as it arrives. The
   * end-of-body empty Optional is ignored, which leaves closing out to the caller. IOException is
   * rethrown unchecked because Consumer.accept cannot declare it.
   */
  private record MicroExecutorResponseConsumer(OutputStream out) implements Consumer<Optional<byte[]>> {
    @Override
      public void accept(Optional<byte[]> t) {
        if (t.isPresent()) {
          try {
            this.out.write(t.get());
            this.out.flush();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
}
