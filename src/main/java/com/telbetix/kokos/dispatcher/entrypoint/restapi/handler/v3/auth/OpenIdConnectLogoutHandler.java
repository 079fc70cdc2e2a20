package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.telbetix.kokos.auth.OpenIDConnectService;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.AuthHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.events.model.LogoutEvent;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.model.KokosUser;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestore dell'endpoint di logout OIDC.
 * <p>
 * Usa l'utente e il refresh token impostati da {@link OpenIdConnectAuthMiddleware},
 * esegue il logout tramite {@link OpenIDConnectService#logout}, pubblica un {@link LogoutEvent},
 * cancella i cookie di sessione e risponde {@code 204 No Content}.
 * </p>
 */
public class OpenIdConnectLogoutHandler extends Handler.Wrapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenIdConnectLogoutHandler.class.getName());

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		try {
			// This relies on the auth middleware having set these attributes earlier in the chain.
			KokosUser user = (KokosUser) request.getAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE);
			String refreshToken = (String) request.getAttribute(OpenIdConnectAuthMiddleware.REFRESH_TOKEN_ATTRIBUTE);
			OpenIDConnectService.logout(user, refreshToken);

			// Pubblico l'evento di logout
			try {
				// A failure to publish is only logged, so the logout still completes and the
				// cookies are cleared.
				EventProducer.getInstance().publish("telbetixAuthEvtExchange", "AUTHENTICATION_EVT_QUEUE.in", new LogoutEvent("kokos-dispatcher", user));
			} catch (Exception e) {
				LOGGER.error("Failed to publish logout event for user {}: {}", user.getUsername(), e.getMessage());
			}

			// elimino sessione WJS
			HandlerUtils.destroyV3WjsSession(response);

			response.setStatus(HttpStatus.NO_CONTENT_204);
			callback.succeeded();
		} catch (Exception e) {
			ApiErrorHandler.internalServerError(response, callback, e);
		}

		return true;
	}
	
}
