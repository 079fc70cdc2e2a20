/*
 * Calls another micro executor over HTTP and streams its response into the caller's output. A
 * handler name is resolved to a base URL through the app registry held in the context. The FUN and
 * context are mapped to DTOs, serialized to JSON and posted to the v1 or v2 executeFun path chosen
 * at construction. Response bytes are copied to the stream as they arrive, and the call fails on
 * transport errors or on a status outside the accepted range.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.PayloadUtils;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jetty.http.HttpHeader;

/**
 * Call some other microexecuter synchronously.
 *
 */
public class MicroExecutorServiceCaller {

    private static final String EXECUTE_FUN_V1 = "/api/v1/executeFun";
    private static final String EXECUTE_FUN_V2 = "/api/v2/executeFun";

    /**
     * The no-argument constructor keeps v2, and any version other than V1 also selects v2.
     */
    protected String path = EXECUTE_FUN_V2;

    public MicroExecutorServiceCaller() {
    }

    public MicroExecutorServiceCaller(ApiVersion version) {
        path = version.equals(ApiVersion.V1) ? EXECUTE_FUN_V1 : EXECUTE_FUN_V2;
    }

    public void dispatch(String handler, Fun fun, ExecutionContext context, OutputStream out, Boolean coreResponse)
            throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {

        /*
         * Here we build a proxy to the other kokos node-executor
         */

        String handlerUrl = context.getApp().getRegistry().getHandlers().get(handler);

        if (handlerUrl == null) {
            throw new MicroExecutorServiceCallerException("Handler " + handler + " not defined");
        }

        // Plain concatenation: a handler base B becomes B followed by /api/v2/executeFun, so a
        // trailing slash in B yields a double slash.
        String url = handlerUrl + path;

        // A new client is built per call and closed when the block ends. The configured timeout,
        // in milliseconds, limits only establishing the connection, not the whole exchange.
        try (HttpClient httpClient = HttpClient
                .newBuilder()
                .connectTimeout(
                		Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall())
                		)
                .build()
        ) {
            /* here we set the correct body */

            ExecuteFunPayloadDTO dto = new ExecuteFunPayloadDTO(FunMapper.toDTO(fun), ExecutionContextMapper.toDTO(context));

            String json = PayloadUtils.serialize(dto);

            // A core response accepts any content type; otherwise the telbetix JSON format is
            // requested.
            String accept = coreResponse ? "*/*" : "application/telbetix-json";

            HttpRequest request = HttpRequest
                    .newBuilder()
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .uri(URI.create(url))
                    .header(HttpHeader.CONTENT_TYPE.asString(), "application/json")
                    .header(HttpHeader.ACCEPT.asString(), accept)
                    .build();

        	int code = 0;
        	try (TelbetixSpan httpCallSpan = new TelbetixSpan()) {
        		httpCallSpan.startSpan("Execute FUN over HTTP");
            	// Each body chunk is pushed into out as it arrives, so data reaches the caller
            	// before the status is checked, and a failing status can still leave partial
            	// output written.
            	HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArrayConsumer(new MicroExecutorResponseConsumer(out)));
            	code = response.statusCode();
        	} catch (Exception e) {
        		// Any exception from the span or from sending, including errors raised while
        		// copying chunks, is wrapped together with the target URL.
        		throw new MicroExecutorServiceCallerUnhandledException("Http request to '" + url + "' failed.", e);
        	}

            // The accepted range is 200 through 300 inclusive: 204 passes, while 199 or 301 fail.
            if (code < 200 || code > 300) {
            	throw new MicroExecutorServiceCallerUnhandledException("Http request to '" + url + "' failed. Response code: " + code + ".");
            }
        } 
    }

    public void dispatch(String handler, Fun fun, ExecutionContext context, OutputStream out) throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {
        dispatch(handler, fun, context, out, false);
    }
    
    /**
     * An empty Optional marks the end of the body and writes nothing. Flushing after each chunk
     * pushes data downstream immediately, and IOException is rethrown unchecked because a Consumer
     * cannot throw checked exceptions.
     */
    private record MicroExecutorResponseConsumer(OutputStream out) implements Consumer<Optional<byte[]>> {
		@Override
		public void accept(Optional<byte[]> t) {
			if(t.isPresent()) {
			    try {
					out.write(t.get());
					out.flush();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}	
    }
}
