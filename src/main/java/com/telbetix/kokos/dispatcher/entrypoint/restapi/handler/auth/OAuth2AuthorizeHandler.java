/*
 * Starts an OAuth2 authorization for a registered client. GET and POST both look up the client by
 * id, reject unknown clients as unauthorized, pick the redirect URI and check the AuthToken cookie
 * against the application in the path. With a valid session, a GET is sent to the authorization
 * form, while a POST is sent straight back to the client through a redirect URI built by the
 * OAuth2 service. Without a session, both go to the login form, and other methods get 405.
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
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

public class OAuth2AuthorizeHandler extends Handler.Abstract {
  /**
   * Templates are filled in order with the application id, inserted as is, then the URL-encoded
   * client id, redirect URI and state, plus an error on the login page.
   */
  private static final String AUTHORIZE_PAGE_REDIRECT = "/app/%s/authentication/oauth2/authorize?clientId=%s&redirectUri=%s&state=%s";
  private static final String LOGIN_PAGE_REDIRECT = "/app/%s/authentication/oauth2/login?clientId=%s&redirectUri=%s&state=%s&error=%s";

  @Override
  public boolean handle(Request request, Response response, Callback callback) throws Exception {
    if (request.getMethod().equals("GET"))
      return handleGET(request, response, callback);
    else if (request.getMethod().equals("POST"))
      return handlePOST(request, response, callback);
    else {
      // The handler sets the status and completes the callback.
      response.setStatus(HttpStatus.METHOD_NOT_ALLOWED_405);
      callback.succeeded();
      return true;
    }
  }

  public boolean handleGET(Request request, Response response, Callback callback) {
    String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
    // A missing clientId or state comes back as null; the state is later encoded as the literal
    // text "null".
    Fields query = Request.extractQueryParameters(request);
    String clientId = query.getValue("clientId");
    String state = query.getValue("state");

    Optional<OAuthApp> oauthApp = OAuth2Service.getOAuthApp(clientId);
    if (oauthApp.isEmpty()) {
      ApiErrorHandler.unauthorized(response, callback, new Exception("Client id not allowed"));
      return true;
    }

    String redirectURI = getRedirectUrl(oauthApp.get(), applicationId);

    // Only the first cookie named AuthToken is used here, while AuthHandler walks all of them.
    HttpCookie authToken = Request.getCookies(request).stream()
      .filter(cookie -> AuthHandler.AUTH_COOKIE_KEY.equals(cookie.getName()))
      .findFirst()
      .orElse(null);

    Optional<KokosUser> session = authenticate(authToken, applicationId);
    if (session.isPresent()) {
      sendRedirectToAuthorizationForm(request, response, callback, applicationId, clientId, redirectURI, state);
      return true;
    } else {
      sendRedirectToLoginForm(request, response, callback, applicationId, clientId, redirectURI, state, "");
      return true;
    }
  }

  public boolean handlePOST(Request request, Response response, Callback callback) throws Exception {
    String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
    // The body may be a URL-encoded form, which supplies only clientId and state, or JSON mapped
    // to the DTO; a request without a Content-Type header throws inside the try and is answered as
    // a bad request too.
    String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
    OAuth2AuthorizeDirectRequestDTO dto;
    try {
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
      ApiErrorHandler.unauthorized(response, callback, new Exception("Client id not allowed"));
      return true;
    }

    String redirectURI = getRedirectUrl(oAuthApp.get(), applicationId);

    HttpCookie authToken = Request.getCookies(request).stream()
      .filter(cookie -> AuthHandler.AUTH_COOKIE_KEY.equals(cookie.getName()))
      .findFirst()
      .orElse(null);

    Optional<KokosUser> session = authenticate(authToken, applicationId);
    if (session.isPresent())
    {
      // The service builds the client redirect from the username, app, state, client id and user
      // properties; the 307 status keeps the request method on the follow-up request.
      URI clientRedirect = OAuth2Service.createClientRedirectURI(redirectURI, session.get().getUsername(), session.get().getApp(), dto.getState(), oAuthApp.get().getClientId(), session.get().getProperties());
      Response.sendRedirect(request, response, callback, HttpStatus.TEMPORARY_REDIRECT_307, clientRedirect.toString(), false);
      return true;
    }
    else
    {
      sendRedirectToLoginForm(request, response, callback, applicationId, dto.getClientId(), redirectURI, dto.getState(), "");
      return true;
    }
  }

  /**
   * Returns a user only when the cookie is present, unexpired and non-blank, and its JWT verifies
   * to a user of the same application. Every failure, including an exception from verification,
   * gives an empty result, which sends the caller to login.
   */
  private Optional<KokosUser> authenticate(HttpCookie authToken, String applicationId) {
    if (authToken == null || authToken.isExpired() || authToken.getValue().isBlank()) {
      return Optional.empty();
    } else {
      try {
        KokosUser user = new AuthorizationService().authorizeJWT(authToken.getValue());
        if (!applicationId.equals(user.getApp())) {
          return Optional.empty();
        }
        return Optional.of(user);
      } catch (Exception e) {
        return Optional.empty();
      }
    }
  }

  /**
   * Query parameters are URL encoded, so values containing & or = do not change the query string.
   */
  public static void sendRedirectToAuthorizationForm(Request request, Response response, Callback callback, String applicationId, String clientId, String redirectURI, String state) {
    Response.sendRedirect(request, response, callback, HttpStatus.TEMPORARY_REDIRECT_307, AUTHORIZE_PAGE_REDIRECT.formatted(applicationId, encode(clientId), encode(redirectURI), encode(state)), false);
  }

  /**
   * String.valueOf turns null into the text "null" before encoding; for example "a&b=c" becomes
   * "a%26b%3Dc" and a space becomes "+".
   */
  private static String encode(String value) {
    return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
  }

  /**
   * The error text is encoded like the other values; both handlers here pass an empty string,
   * giving "error=" with no value.
   */
  public static void sendRedirectToLoginForm(Request request, Response response, Callback callback, String applicationId, String clientId, String redirectURI, String state, String error) {
    Response.sendRedirect(request, response, callback, HttpStatus.TEMPORARY_REDIRECT_307, LOGIN_PAGE_REDIRECT.formatted(applicationId, encode(clientId), encode(redirectURI), encode(state), encode(error)), false);
  }

  /**
   * Uses the client's registered redirect URL when it is non-empty, otherwise the built-in success
   * page, e.g. app "demo" gives "/app/demo/authentication/oauth2/authorize/successful".
   */
  public static String getRedirectUrl(OAuthApp app, String applicationId) {
    return app.getRedirectUrl() != null && !app.getRedirectUrl().isEmpty()
      ? app.getRedirectUrl()
      : "/app/%s/authentication/oauth2/authorize/successful".formatted(applicationId);
  }
}
