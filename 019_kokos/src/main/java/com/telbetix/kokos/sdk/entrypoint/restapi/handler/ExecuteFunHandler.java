package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.IServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.BatchContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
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

/**
 * Handles a single fun call, either writing its result to the response or, in batch mode, starting
 * it in the background and answering at once.
 */
public class ExecuteFunHandler extends Handler.Abstract {

    // Executor for processing batch requests concurrently
    private final ExecutorService batchRequestExecutor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().factory());
    protected final boolean isBatch; // Flag indicating whether the request is a batch request
    protected final IServiceCaller serviceCaller; // Service caller used to dispatch requests

    /**
     * Constructor for initializing the handler with batch and service caller parameters.
     */
    public ExecuteFunHandler(boolean isBatch, IServiceCaller serviceCaller) {
        this.isBatch = isBatch;
        this.serviceCaller = serviceCaller;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String acceptHeader = request.getHeaders().get(HttpHeader.ACCEPT);
        boolean coreResponse;
        if (acceptHeader != null) {
            // Only an exact "application/telbetix-json" Accept value selects the non-core format;
            // anything else, including a missing header, selects core.
            coreResponse = !acceptHeader.equals("application/telbetix-json");
        } else {
            coreResponse = true;
        }
        
        // Start a span for the "execute fun" operation
        try (TelbetixSpan funSpan = new TelbetixSpan()) {
            funSpan.startSpan("Execute Fun");

            ExecuteFunPayloadDTO executeFunPayload = null;
            // Parse the payload from the request body
            try (TelbetixSpan payloadParsingSpan = new TelbetixSpan()) {
                payloadParsingSpan.startSpan("Parse Payload");
                executeFunPayload = BodyParser.getJsonBodyAsPOJO(request, ExecuteFunPayloadDTO.class);
            } catch (IOException e) {
                ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
                // Returns after reporting so no later step runs on a missing payload.
                return true;
            }

            if (executeFunPayload != null) {
                // Add the fun to the span
                FunDTO fun = executeFunPayload.getFun();
                funSpan.setAttribute("FUN", fun.toString());
            }
        
            // Set the logger MDC argument
            LoggerManager.setMDCArgument(executeFunPayload.getContext().getUser().getSessionId(),
                    executeFunPayload.getContext().getUser().getApp(),
                    executeFunPayload.getContext().getUser().getUsername(),
                    executeFunPayload.getFun().toString());
    
            String appKey = executeFunPayload.getContext().getUser().getApp();
            String matchedApp = RegexManager.findAppMatch(MicroExecutorBaseConfiguration.getInstance().getApps(), appKey);
    
            // If the app key doesn't match any app in the configuration, try to match it with a regex
            if (MicroExecutorBaseConfiguration.getInstance().getApps().get(appKey) == null && matchedApp != null) {
                appKey = matchedApp;
                executeFunPayload.getContext().getUser().setApp(appKey);
            }
    
            try {
                // Create a new execution context from the payload
                ExecutionContext context = ExecutionContextManager.createContext(executeFunPayload.getContext(), serviceCaller);
                
                if (isBatch) {
                    ExecuteFunPayloadDTO finalExecuteFunPayload = executeFunPayload;
                    // A missing or empty job id is replaced with a random UUID, which is then
                    // reported to the client in the started message.
                    if (context.getBatchContext().getBatchJobId() == null || context.getBatchContext().getBatchJobId().isEmpty()) {
                        BatchContext batchContext = new BatchContext(UUID.randomUUID().toString(), null);
                        context.setBatchContext(batchContext);
                    }

                    batchRequestExecutor.submit(() -> {
                        try {
                            // Output goes to an in-memory buffer that is discarded; the HTTP
                            // response has already been completed by the time the job runs.
                            context.getServiceCaller().dispatchAsync(new Fun(finalExecuteFunPayload.getFun()), context, new BufferedOutputStream(
                                new ByteArrayOutputStream()), coreResponse);
                            
                        } catch (Exception e) {
                            LoggerFactory.getLogger(ExecuteFunHandler.class).error("Batch job failed", e);
                        }
                    });

                } else {
                    // Dispatch the request to the service caller
                    context.getServiceCaller().dispatch(new Fun(executeFunPayload.getFun()), context,
                            Response.asBufferedOutputStream(request, response), coreResponse);
                }
    
                // In batch mode the message is written as the last content.
                if (BatchUtils.isBatch(context)) {
                    TelbetixMessage message = TelbetixMessageBuilder.builder()
                        .message("Batch job started with id: " + context.getBatchContext().getBatchJobId())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build();
    
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The message is written as a complete JSON object.
                    out.write(TelbetixDataStructurePrinter.utf8Encode("{\"messages\":["));
                    out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(message));
                    out.write(TelbetixDataStructurePrinter.utf8Encode("]}"));
                    response.write(true, ByteBuffer.wrap(out.toByteArray()), callback);
                } else {
                    // The status is set after content may already have been committed by dispatch.
                    response.setStatus(HttpStatus.OK_200);
                    response.write(true, null, callback);
                }
            } catch (Exception e) {
                // If an error occurs, return a 500 error
                ApiErrorHandler.internalServerError(response, callback, e);
            }
    
            // The callback has been completed by the response write or the error handler.
            return true;
        }
    }
}
