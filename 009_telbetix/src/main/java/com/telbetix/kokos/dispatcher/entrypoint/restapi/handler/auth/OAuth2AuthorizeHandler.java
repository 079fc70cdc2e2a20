/*
 * Serves the authorization step of an OAuth2 flow for an application whose id is taken from the
 * request URI. Both GET and POST look up the registered OAuth app by client id, resolve the
 * redirect target, and check the AuthToken cookie for a JWT that belongs to the same application.
 * With a valid session, GET redirects to the authorization page and POST redirects straight back
 * to the client using a URI built by the OAuth2 service. Without one, both send the user to the
 * login page. All redirects use 307.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.AuthorizationService;
import com.telbetix.kokos.auth.OAuth2Service;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.model.OAuth2AuthorizeDirectRequestDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.model.KokosUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Handle an OAuth2 authorization request.
 */
public class OAuth2AuthorizeHandler extends Handler.Abstract {

	// kokos's redirect. Used to send a '307'
	private static final String AUTHORIZE_PAGE_REDIRECT = "/app/%s/authentication/oauth2/authorize?clientId=%s&redirectUri=%s&state=%s";
	/**
	 * The senders URL-encode the query values that both templates insert.
	 */
	private static final String LOGIN_PAGE_REDIRECT = "/app/%s/authentication/oauth2/login?clientId=%s&redirectUri=%s&state=%s&error=%s";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		// Methods other than GET and POST get 405.
		if (request.getMethod().equals(HttpMethod.GET.asString())) {
			return handleGET(request, response, callback);
		} else if (request.getMethod().equals(HttpMethod.POST.asString())) {
			return handlePOST(request, response, callback);
		} else {
			// Sets only the status and completes the callback, so the 405 response has an empty
			// body.
			response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
			callback.succeeded();
			return true;
		}
	}

	public boolean handleGET(Request request, Response response, Callback callback) {
		String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
		// A missing clientId or state stays null here and is passed on as is.
		Fields query = Request.extractQueryParameters(request);
		String clientId = query.getValue("clientId");
		String state = query.getValue("state");
		Optional<OAuthApp> oauthApp = OAuth2Service.getOAuthApp(clientId);
		if (oauthApp.isEmpty()) {
			ApiErrorHandler.unauthorized(response, callback, new Exception("client id not allowed"));
			return true;
		}
		String redirectURI = getRedirectUrl(oauthApp.get(), applicationId);
		// check if already authenticates.
		HttpCookie authToken = Request.getCookies(request).stream()
				.filter((cookie) -> AuthHandler.AUTH_COOKIE_KEY.equals(cookie.getName())).findFirst().orElse(null);
		// Only the first AuthToken cookie is considered; a cookie for another application counts
		// as no session, not as an error.
		Optional<KokosUser> session = authenticate(authToken, applicationId);
		if (session.isPresent()) {
			// redirect to authorize form
			sendRedirectToAuthorizationForm(request, response, callback, applicationId, clientId, redirectURI, state);
			return true;
		}
		// send redirect client to login form
		sendRedirectToLoginForm(request, response, callback, applicationId, clientId, redirectURI, state, "");
		return true;
	}

	public boolean handlePOST(Request request, Response response, Callback callback) throws Exception {
		String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
		OAuth2AuthorizeDirectRequestDTO dto;
		String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
		try {
			// Any content type other than a URL-encoded form is parsed as JSON. A missing
			// Content-Type throws inside this try and is answered as 400 with the exception
			// message.
			if (requestContentType.contains("application/x-www-form-urlencoded")) {
				dto = new OAuth2AuthorizeDirectRequestDTO();
				Map<String, String> form = BodyParser.getUrlencodedForm(request);
				dto.setClientId(form.get("clientId"));
				dto.setState(form.get("state"));
			} else {
				dto = BodyParser.getJsonBodyAsPOJO(request, OAuth2AuthorizeDirectRequestDTO.class);
			}
		} catch (Exception e) {
			ApiErrorHandler.badRequest(response, callback, e.getMessage());
			return true;
		}

		Optional<OAuthApp> oAuthApp = OAuth2Service.getOAuthApp(dto.getClientId());
		if (oAuthApp.isEmpty()) {
			ApiErrorHandler.unauthorized(response, callback, new Exception("client id not allowed"));
			return true;
		}
		String redirectURI = getRedirectUrl(oAuthApp.get(), applicationId);
		HttpCookie authToken = Request.getCookies(request).stream()
				.filter((cookie) -> AuthHandler.AUTH_COOKIE_KEY.equals(cookie.getName())).findFirst().orElse(null);
		Optional<KokosUser> session = authenticate(authToken, applicationId);

		if (session.isPresent()) {
			// A signed-in user skips the authorization page that GET would show. The OAuth2
			// service builds the client redirect from the session's username, application and
			// properties, together with the caller's state and the registered client id.
			URI clientRedirect = OAuth2Service.createClientRedirectURI(redirectURI, session.get().getUsername(),
					session.get().getApp(), dto.getState(), oAuthApp.get().getClientId(),
					session.get().getProperties());
			Response.sendRedirect(request, response, callback, HttpStatus.TEMPORARY_REDIRECT_307,
					clientRedirect.toString(), false);
			return true;
		}
		sendRedirectToLoginForm(request, response, callback, applicationId, dto.getClientId(), redirectURI,
				dto.getState(), "");
		return true;
	}

	/**
	 * Treats every failure as no session: a missing, expired or blank cookie, a JWT that
	 * authorizeJWT rejects by throwing, or a user whose app differs from the application id in the
	 * URI.
	 */
	private Optional<KokosUser> authenticate(HttpCookie authToken, String applicationId) {
		if (authToken == null || authToken.isExpired() || authToken.getValue().isBlank()) {
			return Optional.empty();
		}
		KokosUser user;
		try {
			user = new AuthorizationService().authorizeJWT(authToken.getValue());
			if (!applicationId.equals(user.getApp())) {
				return Optional.empty();
			}
		} catch (Exception e) {
			return Optional.empty();
		}
		return Optional.of(user);
	}

	/**
	 * Send a redirect to the authorization form.
	 */
	public static void sendRedirectToAuthorizationForm(Request request, Response response, Callback callback,
			String applicationId, String clientId, String redirectURI, String state) {
		// Every query value is URL-encoded first, so a client id such as "a b&c" is sent as
		// "a+b%26c" and cannot split the query string.
		Response.sendRedirect(request, response, callback, HttpStatus.TEMPORARY_REDIRECT_307,
				AUTHORIZE_PAGE_REDIRECT.formatted(applicationId, encodeParam(clientId), encodeParam(redirectURI), encodeParam(state)), false);
	}

	private static String encodeParam(String value) {
		// null is passed through, and String.formatted then writes it as the literal text "null"
		// in the URL.
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static void sendRedirectToLoginForm(Request request, Response response, Callback callback,
			String applicationId, String clientId, String redirectURI, String state, String error) {
		// The error value is encoded like the others; an empty string, as both handlers pass,
		// leaves error= with no value.
		Response.sendRedirect(request, response, callback, HttpStatus.TEMPORARY_REDIRECT_307,
				LOGIN_PAGE_REDIRECT.formatted(applicationId, encodeParam(clientId), encodeParam(redirectURI), encodeParam(state), encodeParam(error)), false);
	}

	/**
	 * Return app redirect if exist otherwise kokos redirect
	 */
	public static String getRedirectUrl(OAuthApp app, String applicationId) {
		// Example: an app with a null or empty redirect URL and application id "demo" yields
		// "/app/demo/authentication/oauth2/authorize/successful"; otherwise the app's own URL is
		// returned unchanged.
		return app.getRedirectUrl() != null && !app.getRedirectUrl().isEmpty() ? app.getRedirectUrl()
				: "/app/%s/authentication/oauth2/authorize/successful".formatted(applicationId);
	}

}
