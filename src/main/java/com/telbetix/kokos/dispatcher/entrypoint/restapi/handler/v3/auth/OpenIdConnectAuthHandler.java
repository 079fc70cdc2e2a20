package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.telbetix.kokos.auth.OpenIDConnectService;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Gestisce il redirect iniziale verso il provider per l'autenticazione OIDC.
 * <p>
 * Parametro richiesto: {@code post_login_redirect}; gli altri parametri di query
 * vengono passati alla costruzione della URL di login.
 * </p>
 * <p>
 * Costruisce la URL di login del provider e reindirizza il browser.
 * Dopo l'autenticazione, il provider invia il code a
 * {@link OpenIdConnectAuthCallbackHandler}.
 * </p>
 */
public class OpenIdConnectAuthHandler extends Handler.Wrapper {

	private static final String POST_LOGIN_REDIRECT = "post_login_redirect";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String httpMethod = request.getMethod();
		if (httpMethod.equals("GET")) {
			return handleGet(request, response, callback);
		}

		response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
		callback.succeeded();
		return true;
	}

	private boolean handleGet(Request request, Response response, Callback callback) {
		final String appId = HandlerUtils.extractApplicationIdFromURI(request);
		Fields queryParams = Request.extractQueryParameters(request);

		Map<String, String> params = new HashMap<>();
		// For a repeated query parameter only the first value is kept, since getValue returns the
		// first one.
		for (Fields.Field field : queryParams) {
			params.put(field.getName(), field.getValue());
		}

		String postLoginRedirect = params.get(POST_LOGIN_REDIRECT);
		// Removed so the redirect target is not forwarded again among the extra login parameters.
		params.remove(POST_LOGIN_REDIRECT);

		if (postLoginRedirect == null) {
			ApiErrorHandler.badRequest(response, callback, "missing " + POST_LOGIN_REDIRECT + " param");
			return true;
		}

		if (OpenIDConnectService.checkRedirectUri(postLoginRedirect)) {
			try {
				String keycloakRedirectUri = OpenIDConnectService.createLoginRedirect(postLoginRedirect, appId, params);
				Response.sendRedirect(request, response, callback, keycloakRedirectUri);

			} catch (Exception e) {
				// Any failure while building the provider URL is answered with 404.
				ApiErrorHandler.notFound(response, callback, "not found");
			}
		} else {
			ApiErrorHandler.badRequest(response, callback, "invalid " + POST_LOGIN_REDIRECT + " param");
		}

		return true;
	}

}
