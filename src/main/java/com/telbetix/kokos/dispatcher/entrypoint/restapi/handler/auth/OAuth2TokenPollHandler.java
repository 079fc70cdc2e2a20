/*
 * Lets a client poll for the result of an authorization: a GET with state and clientId query
 * parameters returns the authorization code once OAuth2Service holds one for that state. The
 * client id must match a configured OAuth app, and the stored code must belong to the application
 * named in the URI.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.OAuth2Service;
import com.telbetix.kokos.auth.model.OAuth2TemporaryCode;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Handler for the OAuth2 token polling endpoint.
 * 
 * This handler checks the state and returns the authorization code
 * associated with it once authentication is complete.
 */
public class OAuth2TokenPollHandler extends Handler.Abstract {

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		if (!request.getMethod().equals("GET")) {
			response.setStatus(405);
			callback.succeeded();
			return true;
		}
		Fields query=Request.extractQueryParameters(request);
		String applicationId=HandlerUtils.extractApplicationIdFromURI(request);
		String state = query.getValue("state");
		String clientId = query.getValue("clientId");
		// Only the client id is checked on this endpoint; no client secret is asked for.
		Optional<OAuthApp> oauthApp = OAuth2Service.getOAuthApp(clientId);
		if (oauthApp.isEmpty()) {
			ApiErrorHandler.unauthorized(response, callback, new Exception("Client id aren't allowed"));
			return true;
		}
		// A null result means nothing is stored for this state. It gets the same 401 as a wrong
		// client or application, so the response does not tell the caller which case applied.
		OAuth2TemporaryCode temporaryCode = OAuth2Service.checkState(state);
		if (temporaryCode != null) {
			if (!temporaryCode.getApp().equals(applicationId)) {
				ApiErrorHandler.unauthorized(response, callback, new Exception("Unauthorized"));
				return true;
			}
			response.write(true, 
					ByteBuffer.wrap(String.format("{\"code\": \"%s\"}", temporaryCode.getCode()).getBytes(StandardCharsets.UTF_8)), callback);
			// The state is cleared only after the write has been started, and only on the success
			// path.
			OAuth2Service.clearState(state);
			return true;
		} else {
			ApiErrorHandler.unauthorized(response, callback, new Exception("Unauthorized"));
			return true;
		}

	}

}
