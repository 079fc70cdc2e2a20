package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.telbetix.kokos.auth.NativeExchangeManager;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;

import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Riscatta il code monouso generato nel callback OIDC tramite
 * {@link OpenIdConnectAuthCallbackHandler}.
 * <p>
 * Esegue {@code consumeExchange} per ottenere i token associati al code,
 * riutilizza {@link HandlerUtils#buildV3WjsSession} per impostare la sessione
 * e successivamente esegue redirect a {@code /web/app/{applicationId}}.
 * </p>
 * <p>
 * Codici di risposta: redirect su successo, {@code 400} se manca {@code code},
 * {@code 401} se il code non restituisce i token, {@code 405} per metodi diversi da GET.
 * </p>
 */
public class NativeExchangeRedeemHandler extends Handler.Wrapper {

	private static final String CODE_PARAM = "code";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		if (!request.getMethod().equals("GET")) {
			response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
			callback.succeeded();
			return true;
		}

		String appId = HandlerUtils.extractApplicationIdFromURI(request);
		Fields queryParams = Request.extractQueryParameters(request);
		String code = queryParams.getValue(CODE_PARAM);

		if (code == null || code.isEmpty()) {
			ApiErrorHandler.badRequest(response, callback, "missing " + CODE_PARAM + " param");
			return true;
		}

		NativeExchangeManager nativeExchangeManager = new NativeExchangeManager();
		// A code that was never saved or has already been consumed comes back without tokens and
		// ends in 401.
		Map<String, String> data = nativeExchangeManager.consumeExchange(code);

		String accessToken = data.get("accessToken");
		String refreshToken = data.get("refreshToken");
		// Both tokens must be present; a map missing either one is treated as an invalid or
		// expired code.
		if (accessToken == null || refreshToken == null) {
			ApiErrorHandler.unauthorized(response, callback, new Exception("invalid or expired code"));
			return true;
		}

		// Expiry values are parsed from the strings stored at save time; a missing or non-numeric
		// value throws out of handle.
		HandlerUtils.buildV3WjsSession(
				response,
				accessToken,
				refreshToken,
				Long.parseLong(data.get("accessTokenExpiresIn")),
				Long.parseLong(data.get("refreshTokenExpiresIn"))
		);

		// The session cookies are set before the redirect, so they travel with the redirect
		// response.
		Response.sendRedirect(request, response, callback, "/web/app/" + appId);

		return true;
	}

}
