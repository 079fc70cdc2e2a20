package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.v3.auth;

import com.auth0.jwt.exceptions.TokenExpiredException;
import com.telbetix.kokos.auth.OpenIDConnectService;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth.AuthHandler;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.oauth.OAuthProtectedResourceMetadata;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.List;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Middleware di autenticazione OIDC.
 * <p>
 * Esegue in sequenza:
 * </p>
 * <ol>
 *   <li>Estrae l'access token dal cookie {@link #V3_AUTH_COOKIE_KEY} (login web SPA)
 *       o dall'header {@code Authorization: Bearer}, che ha la precedenza.</li>
 *   <li>Valida il token tramite {@link OpenIDConnectService#authorize}.</li>
 *   <li>Se il token è scaduto (o assente) ma deriva da una sessione web (SPA cookie),
 *       esegue il refresh tramite {@link SessionRefreshCoordinator}
 *       e aggiorna i cookie {@link #V3_AUTH_COOKIE_KEY} e
 *       {@link #V3_REFRESH_AUTH_COOKIE_KEY} con i nuovi token.</li>
 *   <li>Per il client Bearer un token scaduto restituisce direttamente {@code 401}.</li>
 *   <li>Il {@link com.telbetix.kokos.sdk.model.KokosUser}
 *       risultante viene salvato come attributo della {@link Request} sotto la chiave
 *       {@link AuthHandler#KOKOS_USER_ATTRIBUTE}, insieme ai token correnti.</li>
 * </ol>
 * <p>
 * In caso di token assente, non valido o refresh fallito, restituisce {@code 401 Unauthorized}
 * e interrompe la catena.
 * </p>
 */
public class OpenIdConnectAuthMiddleware extends Handler.Wrapper {

	public static final String V3_AUTH_COOKIE_KEY = "V3AuthToken";
	public static final String V3_REFRESH_AUTH_COOKIE_KEY = "V3RefreshAuthToken";

	public static final String ACCESS_TOKEN_ATTRIBUTE = OpenIdConnectAuthMiddleware.class.getName() + ".accessToken";
	public static final String REFRESH_TOKEN_ATTRIBUTE = OpenIdConnectAuthMiddleware.class.getName() + ".refreshToken";

	private final SessionRefreshCoordinator sessionRefreshCoordinator = new SessionRefreshCoordinator();

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {

		// app id ricavato dalla URI della richiesta
		String appId = HandlerUtils.extractApplicationIdFromURI(request);

		String accessToken = null;
		String refreshToken = null;
		KokosUser user = null;
		boolean isSPAAuthorization = false;

		List<HttpCookie> cookies = Request.getCookies(request);
		// Either cookie alone marks the request as a web session, so a refresh can still be tried
		// with no access token cookie present.
		for (HttpCookie c : cookies) {
			if (c.getName().equals(V3_AUTH_COOKIE_KEY)) {
				accessToken = c.getValue();
				isSPAAuthorization = true;
			}
			if (c.getName().equals(V3_REFRESH_AUTH_COOKIE_KEY)) {
				refreshToken = c.getValue();
				isSPAAuthorization = true;
			}
		}

		// Auth Bearer: solo per non SPA
		String authHeader = request.getHeaders().get(HttpHeader.AUTHORIZATION);

		// A Bearer header overrides the cookie token and turns off refresh, so Bearer clients
		// never get a cookie-based renewal.
		if (authHeader != null && authHeader.startsWith("Bearer ")) {
			// The substring skips the seven characters of "Bearer ".
			accessToken = authHeader.substring(7);
			isSPAAuthorization = false;
		}

		// Without a token, only a cookie session is let through, and only toward the refresh step.
		if (accessToken == null && !isSPAAuthorization) {
			return unauthorized(request, response, callback, new Exception("Missing access token"));
		}

		// A missing access token in a cookie session is handled the same way as an expired one.
		boolean tokenExpired = accessToken == null;

		if (!tokenExpired) {
			try {
				user = OpenIDConnectService.authorize(appId, accessToken, refreshToken);
				// con TokenExpiredException abilita il rinnovo automatico del token, altrimenti se
				// si entra in qualche altra eccezione si blocca definitivamente e viene richiesto il login.
			} catch (TokenExpiredException e) {
				if (!isSPAAuthorization) {
					return unauthorized(request, response, callback, e);
				}
				// Only expiry in a cookie session moves on to refresh; every other validation
				// error ends in 401.
				tokenExpired = true;
			} catch (Exception e) {
				return unauthorized(request, response, callback, e);
			}
		}

		if (tokenExpired) {
			try {
				if (refreshToken == null) {
					return unauthorized(request, response, callback, new Exception("Missing refresh token"));
				}

				// The coordinator is shared by all requests through this instance.
				SessionRefreshCoordinator.RefreshResult refreshResult =
						sessionRefreshCoordinator.refreshSession(appId, accessToken, refreshToken);
				user = refreshResult.user();
				accessToken = refreshResult.accessToken();
				refreshToken = refreshResult.refreshToken();

				// The renewed tokens are written back as cookies, so the client uses them on the
				// next request.
				HandlerUtils.buildV3WjsSession(response,
						accessToken, refreshToken, refreshResult.accessTokenExpiresIn(), refreshResult.refreshTokenExpiresIn());
			} catch (Exception e) {
				return unauthorized(request, response, callback, e);
			}
		}

		// At this point user is set, either by authorize or by the refresh.
		user.setApp(appId);

		request.setAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE, user);
		request.setAttribute(ACCESS_TOKEN_ATTRIBUTE, accessToken);
		request.setAttribute(REFRESH_TOKEN_ATTRIBUTE, refreshToken);
		// The tokens stored are the current ones, the renewed pair after a refresh, so later
		// handlers such as logout see valid values.
		return super.handle(request, response, callback);
	}

	private static boolean unauthorized(Request request, Response response, Callback callback, Exception e) {
		// The WWW-Authenticate header is added before the 401 body is written.
		OAuthProtectedResourceMetadata.addWwwAuthenticate(request, response);
		ApiErrorHandler.unauthorized(response, callback, e);
		return true;
	}

}
