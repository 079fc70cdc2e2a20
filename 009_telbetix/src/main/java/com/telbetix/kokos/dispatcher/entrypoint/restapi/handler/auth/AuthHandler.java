package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.AuthorizationService;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.List;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class AuthHandler extends Handler.Wrapper {

	public static final String KOKOS_USER_ATTRIBUTE = "__kokos_user";
	public static final String AUTH_COOKIE_KEY = "AuthToken";

	@SuppressWarnings("resource")
	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {

		String token = "";
		KokosUser user = null;

		// Sources are tried in order: AuthToken cookie, then Authorization header, then
		// X-Telbetix-Api-Key; a later source is read only while the token found so far is null or
		// blank.
		try (TelbetixSpan verifyTokenSpan = new TelbetixSpan()) {
			verifyTokenSpan.startSpan("Token Verification");

			List<HttpCookie> cookies = Request.getCookies(request);
			// Every cookie named AuthToken is visited, so with duplicates the last one's value and
			// authorization result win.
			for (HttpCookie c : cookies) {
				if (c.getName().equals(AUTH_COOKIE_KEY)) {
					token = c.getValue();
					if (token != null && !token.isBlank()) {
						user = new AuthorizationService().authorizeJWT(token);
					}
				}
			}
			// if not found tries to check header
			if (token == null || token.isBlank()) {
				token = request.getHeaders().get(HttpHeader.AUTHORIZATION.asString());
				if (token != null && !token.isBlank()) {
					user = new AuthorizationService().authorizeJWT(token);
				}
			}
			// if not found tries to check the API key X-Telbetix-Api-Key
			if (token == null || token.isBlank()) {
				token = request.getHeaders().get("X-Telbetix-Api-Key");
				if (token != null && !token.isBlank()) {
					user = new AuthorizationService().authorizeAPIKey(token);
				}
			}
			
			// Reached when no source gave a non-blank token or authorization returned null; any
			// exception here, including one from authorizeJWT or authorizeAPIKey, ends the request
			// as unauthorized without calling the wrapped handler.
			if (user == null) {
				throw new Exception("authorization token not found");
			}

		} catch (Exception e) {
			ApiErrorHandler.unauthorized(response, callback, e);
			return true;
		}

		// Downstream handlers read the authenticated user from this attribute.
		request.setAttribute(KOKOS_USER_ATTRIBUTE, user);

		return super.handle(request, response, callback);
	}

}
