/*
 * Forwards a FUN to another micro executor over HTTP and streams the reply into the caller's
 * OutputStream. dispatch looks up the handler's base URL in the context's registry and appends the
 * v1 or v2 executeFun path chosen at construction. It POSTs the FUN and context serialized as
 * JSON, and writes body chunks to out as they arrive before it checks the status code.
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

	private final String path;

	public MicroExecutorServiceCaller() {
		this(ApiVersion.V1);
	}

	public MicroExecutorServiceCaller(ApiVersion apiVersion) {
		// Only V1 selects the v1 path; every other ApiVersion selects v2. The no-argument
		// constructor passes V1.
		path = apiVersion == ApiVersion.V1 ? EXECUTE_FUN_V1 : EXECUTE_FUN_V2;
	}

	public void dispatch(String handler, Fun serviceFun, ExecutionContext context, OutputStream out)
			throws MicroExecutorServiceCallerException, MicroExecutorServiceCallerUnhandledException {
		String handlerURL = (String) context.getEnv().getRegistry().getHandlers().get(handler);
		int statusCode;

		if (handlerURL != null) {
			String url = handlerURL + path;

			// The connect timeout comes from configuration in milliseconds, and the client is
			// closed when the block ends.
			try (HttpClient client = HttpClient.newBuilder()
					.connectTimeout(
							Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall()))
					.build()) {
				
				TelbetixSpan spanSeriz = new TelbetixSpan().startSpan("Payload serialization");
				ExecuteFunPayloadDTO payloadDTO = new ExecuteFunPayloadDTO(new FunDTO(serviceFun),
						new ExecutionContextDTO(context));
				String payloadJSON = PayloadUtils.serialize(payloadDTO);
				spanSeriz.endSpan();
				
				TelbetixSpan span = new TelbetixSpan().startSpan("Build HTTP Request");
				HttpRequest request = HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(payloadJSON))
						.uri(URI.create(url)).headers("Content-Type", "application/json").build();
				span.endSpan();
				
				try {
					HttpResponse<Void> response = client.send(request,
							HttpResponse.BodyHandlers.ofByteArrayConsumer(new MicroExecutorResponseConsumer(out)));
					statusCode = response.statusCode();
				} catch (Exception e) {
					throw new MicroExecutorServiceCallerUnhandledException(e);
				}
			}

			// The status is checked only after the body has been streamed, so out may already hold
			// the error reply. For example, 404 throws here while 204 passes.
			if (statusCode < 200 || statusCode > 300)
				throw new MicroExecutorServiceCallerUnhandledException(
						"Http request to '" + url + "' failed. Response code: " + statusCode + ".");

		} else {
			// A handler absent from the registry raises MicroExecutorServiceCallerException, a
			// type distinct from the call-failure exception.
			throw new MicroExecutorServiceCallerException("Handler " + handler + " not defined");
		}
	}

	private record MicroExecutorResponseConsumer(OutputStream out) implements Consumer<Optional<byte[]>> {

		@Override
		public void accept(Optional<byte[]> t) {
			// An empty Optional marks the end of the body and writes nothing. Each chunk is
			// flushed at once, and IOException is wrapped because accept cannot throw checked
			// exceptions.
			if (t.isPresent()) {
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
