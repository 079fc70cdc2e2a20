/*
 * Serves the variables stored for the caller's session as JSON. It accepts only GET, reads the
 * user that an earlier step placed in the request attribute "__kokos_user", and hands that user's
 * session id to SessionService, whose result is serialized with the shared ObjectMapperWrapper
 * writer. Failures get no error status; the browser is redirected to the error page built from the
 * host and the application id.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.scpclo.model.ScpCloSetup;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionHandler extends Handler.Abstract {

	Logger LOGGER = LoggerFactory.getLogger(SessionHandler.class);

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		// Host and application id are read before any check because every error redirect below
		// needs both to build the error page URL.
		String hostname = HandlerUtils.extractHostname(request);
		String appId = HandlerUtils.extractApplicationIdFromURI(request);
		
		if (!HttpMethod.GET.is(request.getMethod())) {
			LOGGER.error("Invalid HTTP method: {}. Only GET is allowed.", request.getMethod());
			Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, appId, "Invalid HTTP method. Only GET is allowed."));
			return true;
		}
		// Nothing in this handler sets the attribute; a missing user and a user without a session
		// id are both treated as an unauthorized session.
		KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
		if (user == null || user.getSessionId() == null) {
			LOGGER.error("Unauthorized access: Missing or invalid session.");
			Response.sendRedirect(request, response, callback, HandlerUtils.buildErrorPageUrl(hostname, appId, "Unauthorized: Missing or invalid session."));
			return true;
		}

		SessionService sessionService = new SessionService(user.getSessionId());
		ScpCloSetup variables = sessionService.getVariables();

		String jsonResponse = ObjectMapperWrapper.getWriter().writeValueAsString(variables);

		response.setStatus(200);
		response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeTypes.Type.APPLICATION_JSON.asString());
		// Passing last=true ends the response and completes the callback once the write finishes,
		// so no separate callback.succeeded() call is needed.
		response.write(true, ByteBuffer.wrap(jsonResponse.getBytes(StandardCharsets.UTF_8)), callback);

		return true;
	}
}
