/*
 * Rebuilds the GraphQL schema for the caller's app and reports the outcome as a feedback body
 * holding exactly one message. On success the message returned by the schema service is written
 * with status 200. On any exception the error is logged, and a message made from the exception
 * text, or a fixed fallback when that text is null or blank, is written with status 500. Both
 * paths go through writeFeedback, which sets the status just before the final write.
 */
package com.telbetix.kokos.graphql.handler;

import com.telbetix.kokos.graphql.util.GraphQLSchemaService;
import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphQLSchemaHandler extends Handler.Abstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphQLSchemaHandler.class);

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        try (TelbetixSpan handlerSpan = new TelbetixSpan()) {
            handlerSpan.startSpan("GraphQL Schema Handler");

            try {
                ExecutionContext context = ExecutionContextManager.createContext(request, new ServiceCaller());
                TelbetixMessage message = GraphQLSchemaService.createSchema(context);
                writeFeedback(response, callback, HttpStatus.OK_200, message);
            } catch (Exception e) {
                // Passing e as the last argument, beyond the one placeholder, makes SLF4J log the
                // stack trace as well as the message text.
                LOGGER.error("Failed to create GraphQL schema: {}", e.getMessage(), e);

                // A NullPointerException with no message, for example, yields the fallback text
                // instead of an empty error message.
                String errorMessage = e.getMessage() == null || e.getMessage().isBlank()
                        ? "GraphQL schema creation failed"
                        : e.getMessage();
                TelbetixMessage message = TelbetixMessageBuilder.builder()
                        .mode(TelbetixMessage.TelbetixMessageMode.PN)
                        .message(errorMessage)
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .build();
                writeFeedback(response, callback, HttpStatus.INTERNAL_SERVER_ERROR_500, message);
            }
        }
        return true;
    }

    /**
     * The body is serialised before the status is set. If serialisation throws on the success
     * path, the catch in handle therefore still replies with 500. The write is flagged as last, so
     * the callback completes the response.
     */
    private void writeFeedback(Response response, Callback callback, int status, TelbetixMessage message) throws Exception {
        TelbetixFeedback feedback = new TelbetixFeedback();
        feedback.setMessages(List.of(message));

        byte[] body = ObjectMapperWrapper.getWriter().writeValueAsBytes(feedback);
        response.setStatus(status);
        response.write(true, ByteBuffer.wrap(body), callback);
    }
}
