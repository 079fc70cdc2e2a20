/*
 * Posts a FUN and its execution context to the micro executor that the app's registry assigns to
 * it, and returns the raw HTTP response as a stream. Instances come from newClient and can get a
 * per-request timeout from withTimeout. They should be closed to release the underlying
 * HttpClient. The two public entry points differ only in the route they post to. The route, body
 * and headers change when the context's version is v3.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.exception.KokosNotFoundException;
import com.telbetix.kokos.sdk.exception.KokosServiceException;
import com.telbetix.kokos.sdk.exception.KokosServiceUnavailableException;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecuteFunPayloadDTO;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;
import com.telbetix.kokos.sdk.util.mapper.FunMapper;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.eclipse.jetty.http.HttpHeader;

public class MicroExecutorHTTPClient implements AutoCloseable {

	private static final String EXECUTE_FUN = "/api/%s/executeFun";
	private static final String EXECUTE_BATCH_FUN = "/api/%s/executeBatchFun";
	
	/**
	 * The connect timeout is read from configuration once, when the client is created; withTimeout
	 * does not change it.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofMillis(MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall()))
			.build();
	/**
	 * Per-request timeout in milliseconds; null falls back to the configured value.
	 */
	private Integer timeout;
	
	private MicroExecutorHTTPClient() {}
	
	public static MicroExecutorHTTPClient newClient() {
		return new MicroExecutorHTTPClient();
	}
	
	/**
	 * Returns this so calls chain: newClient().withTimeout(5000) waits up to 5000 ms for each
	 * response.
	 */
	public MicroExecutorHTTPClient withTimeout(Integer timeout) {
		this.timeout = timeout;
		return this;
	}
	
	public HttpResponse<InputStream> executeFun(Fun fun, ExecutionContext context, boolean coreResponse) throws KokosServiceException {
		return _executeFun(fun, context, coreResponse, EXECUTE_FUN);
	}
	
	public HttpResponse<InputStream> executeFunAsync(Fun fun, ExecutionContext context, boolean coreResponse) throws KokosServiceException {
		return _executeFun(fun, context, coreResponse, EXECUTE_BATCH_FUN);
	}
	
	private HttpResponse<InputStream> _executeFun(Fun fun, ExecutionContext context, boolean coreResponse, String path) throws KokosServiceException {
		// Retrieve url handler by fun 
		String handler = context.getApp().getRegistry().resolveHandler(fun);
		if (handler == null) {
			throw new KokosNotFoundException("Handler " + fun + " not defined");
		}
		String handlerUrl = context.getApp().getRegistry().getHandlers().get(handler);
		if (handlerUrl == null) {
			throw new KokosNotFoundException("Handler url of handler " + handler + " not defined");
		}

		// Build Post request
		String url = handlerUrl + path.formatted(context.getVersion());
		Object dto = new ExecuteFunPayloadDTO(
			FunMapper.toDTO(fun),
			ExecutionContextMapper.toDTO(context)
		);
		// The v3 route takes the app in its path, the FUN alone as body and the user in the
		// X-Data-Auth headers (each the Base64 of a JSON object).
		java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
		if ("v3".equals(context.getVersion())) {
			// Replaces the URL and body built above: with user app shop this gives
			// H/api/shop/v3/executeFun.
			url = handlerUrl + path.formatted(context.getUser().getApp() + "/v3");
			dto = FunMapper.toDTO(fun);
			var user = com.telbetix.kokos.sdk.util.mapper.KokosUserMapper.toPropertiesDTO(context.getUser());
			try {
				headers.put(com.telbetix.kokos.sdk.util.HeaderManager.V3.AUTH.getName(),
						com.telbetix.kokos.sdk.util.RegexManager.serializeProperties(user.getAuthProperties()));
				headers.put(com.telbetix.kokos.sdk.util.HeaderManager.V3.AUTH_PROPERTIES.getName(),
						com.telbetix.kokos.sdk.util.RegexManager.serializeProperties(user.getAuthAdditionalProperties()));
			} catch (Exception e) {
				throw new KokosServiceUnavailableException("Failed to execute fun to " + url, e);
			}
		}

		// A core response accepts any content type; otherwise the telbetix JSON format is requested.
		String accept = coreResponse ? "*/*" : "application/telbetix-json";
		int t = timeout != null ? timeout : 
			MicroExecutorBaseConfiguration.getInstance().getTimeoutRequestOnExternalCall();
        try {
        	HttpRequest.Builder builder = HttpRequest.newBuilder()
    				.POST(HttpRequest.BodyPublishers.ofString(ObjectMapperWrapper.getWriter().writeValueAsString(dto)))
    				.uri(URI.create(url))
    				.header(HttpHeader.CONTENT_TYPE.asString(), "application/json")
    				.header(HttpHeader.ACCEPT.asString(), accept)
    				.timeout(Duration.ofMillis(t));
    		// Extra headers are added after the fixed ones and stay empty unless the version is
    		// v3.
    		headers.forEach(builder::header);
    		HttpRequest request = builder.build();
    		// send returns for any status code, so a 4xx or 5xx answer comes back as a normal
    		// response; the caller must read and close the body stream.
    		return this.httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (Exception e) {
        	// Serialization, URI and network failures, timeouts and interruption included, all
        	// surface as KokosServiceUnavailableException.
        	throw new KokosServiceUnavailableException("Failed to execute fun to " + url, e);
        }
	}
	
	@Override
	public void close() throws Exception {
		this.httpClient.close();
	}
}
