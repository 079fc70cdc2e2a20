/*
 * Forwards a fun to another micro executor over HTTP. The handler name is resolved to a base URL
 * through the app registry, the versioned executeFun path is appended, and the fun and context are
 * posted as JSON. Response body chunks are copied straight into the caller's output stream as they
 * arrive. An undefined handler raises the handled exception type, while transport errors and
 * status codes outside 200–300 raise the unhandled one.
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

	protected String path;
	
	public MicroExecutorServiceCaller() {
		this(ApiVersion.V1);
	}

	public MicroExecutorServiceCaller(ApiVersion version) {
		// Any version other than V1 maps to the v2 path.
		path = version.equals(ApiVersion.V1) ? EXECUTE_FUN_V1 : EXECUTE_FUN_V2;
	}

	public void dispatch(String handler, Fun fun, ExecutionContext context, OutputStream out) throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {
		String handlerUrl = context.getApp().getRegistry().getHandlers().get(handler);
		if (handlerUrl == null)
			throw new MicroExecutorServiceCallerException("Handler " + handler + " not defined");
		// For a handler base URL B this gives B + "/api/v1/executeFun" under V1.
		String url = handlerUrl + path;
		
		int code;
		// A fresh client is built and closed for every dispatch; the configured timeout limits
		// only connection setup, not the wait for the response.
		try(HttpClient httpClient = HttpClient.newBuilder()
				.connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall()))
				.build()) 
		{
			ExecuteFunPayloadDTO dto = new ExecuteFunPayloadDTO(new FunDTO(fun), new ExecutionContextDTO(context));
			String json = PayloadUtils.serialize(dto);

			HttpRequest request = HttpRequest.newBuilder()
				.POST(HttpRequest.BodyPublishers.ofString(json))
				.uri(URI.create(url))
				.headers("Content-Type", "application/json")
				.build();

			try(TelbetixSpan httpCallSpan = new TelbetixSpan()) {
				httpCallSpan.startSpan("Execute FUN over HTTP");
				// Body bytes reach out before the status code is checked, so an error response
				// body is written to the caller's stream too.
				HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers
						.ofByteArrayConsumer(new MicroExecutorResponseConsumer(out)));
				code = response.statusCode();
			} catch (Exception e) {
				// This also wraps a RuntimeException thrown by the body consumer when writing to
				// out fails.
				throw new MicroExecutorServiceCallerUnhandledException("Http request to " + "'" + url + "'" + " failed.", e);
			}
		}
		
		// Both ends are inclusive: 200 and 204 return normally, while 404 throws with the code in
		// the message.
		if (code >= 200 && code <= 300) {
			// TODO Log correct message
			return; // success
		} else {
			throw new MicroExecutorServiceCallerUnhandledException("Http request to " + "'" + url + "'" + " failed. Response code: " + code + ".");
		}
	}

	/**
	 * Receives the response body chunk by chunk; the HTTP client passes an empty Optional once the
	 * body is complete, which is ignored here.
	 */
	private record MicroExecutorResponseConsumer(OutputStream out) implements Consumer<Optional<byte[]>> {

		@Override
		public void accept(Optional<byte[]> t) {
			if (t.isPresent()) {
				try {
					out.write(t.get());
					// Flushing after each chunk lets readers downstream see partial output while
					// the remote call is still running.
					out.flush();
				} catch (IOException e) {
					// FIXME Manage the exception here when requesting a stream
					throw new RuntimeException(e);
				}
			}
		}
	}
}
