package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.telbetix.kokos.auth.NativeExchangeManager;
import com.telbetix.kokos.auth.OpenIDConnectService;
import com.telbetix.kokos.auth.model.OpenIDConnectTokenResponse;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler responsabile della gestione della callback di autenticazione OpenID Connect (OIDC).
 * <p>
 * Dopo che l'utente completa l’autenticazione, il provider reindirizza l’utente verso questa
 * rotta con un codice autorizzativo (authorization code) e lo stato.
 * </p>
 * Questo handler è responsabile di:
 * <ul>
 *     <li>Verificare il codice di autorizzazione ricevuto dal provider</li>
 *     <li>Impostare i cookie {@code V3AuthToken} e {@code V3RefreshAuthToken} contenenti i token rilasciati dal provider</li>
 *     <li>Effettuare il redirect verso il callback nativo (con code monouso) oppure verso la pagina dell'applicazione</li>
 * </ul>
 *
 */
public class OpenIdConnectAuthCallbackHandler extends Handler.Wrapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenIdConnectAuthCallbackHandler.class);

	private static final String NATIVE_AUTH_CALLBACK_PARAM = "nativeAuthCallback";

	private static final int NATIVE_EXCHANGE_CODE_TTL_SECONDS = 60;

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
		String appId = HandlerUtils.extractApplicationIdFromURI(request);
		Fields queryParams = Request.extractQueryParameters(request);

		// lo state contiene "state,host corrente"
		String rawState = queryParams.getValue("state");
		if (rawState == null) {
			ApiErrorHandler.badRequest(response, callback, "missing state param");
			return true;
		}
		// The state must carry at least two comma-separated parts, the provider state and the
		// current host; any further parts are ignored.
		String[] parsedState = rawState.split(",");
		if (parsedState.length < 2) {
			ApiErrorHandler.badRequest(response, callback, "invalid state param");
			return true;
		}
		String state = parsedState[0];
		String currentHost = parsedState[1];

		try {
			// The code is passed through unchecked; a missing code surfaces as an exception and
			// leads to the Unauthorized error page.
			OpenIDConnectTokenResponse dto = OpenIDConnectService.verifyAuthCode(
					queryParams.getValue("code"),
					appId,
					state,
					currentHost
			);

			// Imposta V3AuthToken e V3RefreshAuthToken
			HandlerUtils.buildV3WjsSession(
					response,
					dto.token().getAccessToken(),
					dto.token().getRefreshToken(),
					dto.token().getExpiresIn(),
					dto.token().getRefreshExpiresIn()
			);

			// The native callback comes from the params returned by the provider flow, not from
			// this request's query string.
			String nativeAuthCallback = (String) dto.params().get(NATIVE_AUTH_CALLBACK_PARAM);

			// The native redirect is used only for a non-empty callback that passes
			// checkRedirectUri; otherwise the browser goes to the web app page.
			if (nativeAuthCallback != null && !nativeAuthCallback.isEmpty()
					&& OpenIDConnectService.checkRedirectUri(nativeAuthCallback)) {
				Response.sendRedirect(request, response, callback,
						buildNativeExchangeRedirect(nativeAuthCallback, dto));
			} else {
				// Reindirizza alla pagina dell'applicazione (se non si tratta di login nativo)
				Response.sendRedirect(request, response, callback,
						HandlerUtils.buildV3WjsIndexPageUrl(currentHost, appId, dto.params()));
			}

		} catch (TimeoutException e) {
			// A timeout gets its own message so the user is told to retry rather than shown
			// Unauthorized.
			LOGGER.error("OpenIDConnectAuthCallbackHandler handleGet failed for PKCE timeout");

			sendErrorPageRedirect(request, response, callback,
					HandlerUtils.buildV3WjsErrorPageUrl(currentHost, appId, "Login timeout, please try again"));

		} catch (Exception e) {
			LOGGER.error("OpenIDConnectAuthCallbackHandler handleGet failed", e);

			sendErrorPageRedirect(request, response, callback,
					HandlerUtils.buildV3WjsErrorPageUrl(currentHost, appId, "Unauthorized"));
		}

		return true;
	}

	/**
	 * The error page URL is built from the host in the state, so it is checked like any redirect;
	 * if it is rejected, a 400 is sent instead.
	 */
	private static void sendErrorPageRedirect(Request request, Response response, Callback callback, String errorPageUrl) {
		if (OpenIDConnectService.checkRedirectUri(errorPageUrl)) {
			Response.sendRedirect(request, response, callback, errorPageUrl);
		} else {
			ApiErrorHandler.badRequest(response, callback, "invalid state param");
		}
	}

	/**
	 * Genera un code monouso a partire dalla risposta OIDC e costruisce l'URL di redirect verso il callback nativo.
	 * <p>
	 * I token non vengono propagati nell'URL (solo il code).
	 * Al codice viene associato un TTL breve ({@value NATIVE_EXCHANGE_CODE_TTL_SECONDS}s).
	 * Il riscatto avviene tramite {@link NativeExchangeRedeemHandler} che esegue un {@code consumeExchange}.
	 * </p>
	 */
	private String buildNativeExchangeRedirect(String nativeAuthCallback, OpenIDConnectTokenResponse dto) {
		Map<String, String> data = new HashMap<>();
		data.put("accessToken", dto.token().getAccessToken());
		data.put("refreshToken", dto.token().getRefreshToken());
		data.put("accessTokenExpiresIn", String.valueOf(dto.token().getExpiresIn()));
		data.put("refreshTokenExpiresIn", String.valueOf(dto.token().getRefreshExpiresIn()));

		NativeExchangeManager nativeExchangeManager = new NativeExchangeManager();
		String code = nativeExchangeManager.generateCode();
		// The tokens are stored under the code for 60 seconds; after that the redeem handler finds
		// nothing.
		nativeExchangeManager.saveExchange(code, data, NATIVE_EXCHANGE_CODE_TTL_SECONDS);

		String separator = nativeAuthCallback.contains("?") ? "&" : "?";
		return nativeAuthCallback
				+ separator
				+ "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
	}

}
