/*
 * Runs a FUN from an HTTP request body. The JSON payload is parsed inside tracing spans, and an
 * execution context is built from its context part. The mapped FUN then goes to the service
 * caller's dispatch, either inline and streaming into the HTTP response, or on a virtual thread
 * for batch requests. The Accept header chooses the core or non-core output format passed to
 * dispatch. After dispatch the handler completes the reply itself: a batch-started feedback
 * message for batch contexts, or an empty 200 otherwise.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.observability.ObservabilityContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.LoggerFactory;

public class ExecuteFunHandler extends Handler.Abstract {

  /**
   * Shared by every handler instance; each submitted batch task runs on its own new virtual
   * thread, so batch jobs never queue for a pool slot.
   */
  private static final ExecutorService batchRequestExecutor =
      Executors.newThreadPerTaskExecutor(
          // Create ThreadFactory for Virtual Threads
          Thread.ofVirtual().factory());
  /**
   * Default batch mode, read only through isBatch(Request) so a subclass can decide per request
   * instead.
   */
  protected final boolean isBatch;
  protected final IServiceCaller serviceCaller;
  /**
   * Stamped onto every execution context this handler creates.
   */
  protected final String version;

  /**
   * The handler of the /api/v2 routes.
   */
  public ExecuteFunHandler(boolean isBatch, IServiceCaller serviceCaller) {
    // Defaults the version to "v2".
    this(isBatch, serviceCaller, "v2");
  }

  public ExecuteFunHandler(boolean isBatch, IServiceCaller serviceCaller, String version) {
    this.isBatch = isBatch;
    this.serviceCaller = serviceCaller;
    this.version = version;
  }

  /**
   * The FUN and its context, from the JSON body.
   */
  protected ExecuteFunPayloadDTO readPayload(Request request) throws IOException {
    return BodyParser.getJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
  }

  /**
   * Hook for subclasses; the base class gives the same answer for every request.
   */
  protected boolean isBatch(Request request) {
    return this.isBatch;
  }

  @Override
  public boolean handle(Request request, Response response, Callback callback) throws Exception {
    final String acceptHeader = request.getHeaders().get(HttpHeader.ACCEPT);

    final boolean coreResponse;
    if (acceptHeader != null) {
      // Only an exact "application/telbetix-json" header selects the non-core format; any other
      // value, including one with parameters, gives the core format.
      coreResponse = !acceptHeader.equals("application/telbetix-json");
    } else {
      // Missing Accept header: default to the core response format
      coreResponse = true;
    }

    // The outer span covers parsing, dispatch and writing the reply, and try-with-resources closes
    // it on every return path.
    try (TelbetixSpan funSpan = new TelbetixSpan()) {
      funSpan.startSpan("Execute FUN HTTP Handler");

      final ExecuteFunPayloadDTO executeFunPayload;

      try (TelbetixSpan payloadParsingSpan = new TelbetixSpan()) {
        payloadParsingSpan.startSpan("Parse Payload");

        // Only an IOException from parsing becomes a 400 carrying the parser's message; other
        // exceptions thrown here are not caught by this block and leave handle.
        executeFunPayload = readPayload(request);

      } catch (IOException e) {
        ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
        return true;
      }

      // Tags log output with the session, app, user and FUN. Context and user are dereferenced
      // here, outside the try that maps failures to error responses.
      ObservabilityContext.setMDCArgument(
          executeFunPayload.getContext().getUser().getSessionId(),
          executeFunPayload.getContext().getUser().getApp(),
          executeFunPayload.getContext().getUser().getUsername(),
          executeFunPayload.getFun().toString());

      try {

        ExecutionContext context =
            ExecutionContextManager.createContext(
                executeFunPayload.getContext(), this.serviceCaller);
        context.setVersion(this.version);

        if (isBatch(request)) {

          // A missing or empty job id is replaced with a random UUID, so the reply below has an id
          // to report.
          if (context.getBatchContext().getBatchJobId() == null
              || context.getBatchContext().getBatchJobId().isEmpty()) {
            BatchContext batchContext = new BatchContext(UUID.randomUUID().toString(), null);
            context.setBatchContext(batchContext);
          }

          // Submit a task to the executor
          batchRequestExecutor.submit(
              () -> {
                // Dispatch writes into an in-memory buffer that this handler never reads; for
                // batch requests the client receives only the job-id feedback.
                try {
                  context
                      .getServiceCaller()
                      .dispatch(
                          FunMapper.fromDTO(executeFunPayload.getFun()),
                          context,
                          new BufferedOutputStream(new ByteArrayOutputStream()),
                          coreResponse);
                } catch (Exception e) {
                  // This runs after the reply has been completed, so the error is logged rather
                  // than written to the finished response.
                  LoggerFactory.getLogger(ExecuteFunHandler.class).error("Batch job failed", e);
                }
              });
        } else {
          // Synchronous path: dispatch writes its result straight into the response body before
          // the reply is completed below.
          context
              .getServiceCaller()
              .dispatch(
                  FunMapper.fromDTO(executeFunPayload.getFun()),
                  context,
                  Response.asBufferedOutputStream(request, response),
                  coreResponse);
        }

        // The reply shape follows the context rather than the request flag. With job id "abc", the
        // client gets a feedback holding a single INFO message: "Batch job started with id: abc".
        if (BatchUtils.isBatch(context)) {
          TelbetixFeedback feedback = new TelbetixFeedback();
          TelbetixMessage message = TelbetixMessageBuilder.builder()
              .message("Batch job started with id: " + context.getBatchContext().getBatchJobId())
              .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
              .mode(TelbetixMessage.TelbetixMessageMode.TN)
              .build();
          feedback.setMessages(List.of(message));
          // last=true completes the response, and Jetty succeeds the callback once the bytes are
          // written.
          response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(feedback)), callback);
        } else {
          // Non-batch path: a 200 status and an empty final write end the reply after dispatch's
          // output.
          response.setStatus(HttpStatus.OK_200);
          response.write(true, null, callback);
        }

      } catch (Exception e) {
        // Failures from context creation, dispatch or reply writing are turned into an error
        // response by ApiErrorHandler.
        ApiErrorHandler.error(response, callback, e);
        return true;
      }

      // Clears the MDC values set above; this line is reached only on the success path, because
      // both error paths return earlier.
      ObservabilityContext.cleanMDCArgument();
      return true;
    }
  }
}
