/*
 * Completes a deferred login from a GET link. The otp and sessionId query parameters, together
 * with the application id from the URI, are validated by the deferred login service. On success
 * the caller receives a JWT cookie and a session cookie for that application. The caller is then
 * redirected to the page built from the host, the app id and the optional fun and callbackUrl
 * parameters. A null validation result is answered as unauthorized, as is any other failure except
 * IO errors, which become a bad request.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.DeferredLoginService;
import com.telbetix.kokos.auth.model.DeferredLoginDto;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.CookieUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class DeferredValidateHandler extends Handler.Abstract {
  private static final String FUN_QUERY_PARAM = "fun";
  private static final String CALLBACK_URL_QUERY_PARAM = "callbackUrl";

  @Override
  public boolean handle(Request request, Response response, Callback callback)
      throws Exception {
    String httpMethod = request.getMethod();
    if(httpMethod.equals("GET")) {
      return handleGet(request, response, callback);
    }
    // Non-GET methods are answered with 405 Method Not Allowed.
    Response.writeError(request, response, callback, HttpStatus.METHOD_NOT_ALLOWED_405);
    return true;
  }

  /**
   * Missing otp or sessionId parameters reach the service as null.
   */
  boolean handleGet(Request request, Response response, Callback callback) {
    Map<String, String> queryParams = RegexManager
        .parseQueryParamsExpression(request.getHttpURI().getQuery());

    String hostname = HandlerUtils.extractHostname(request);
    String appId = HandlerUtils.extractApplicationIdFromURI(request);
    DeferredLoginDto deferredLoginDto = new DeferredLoginDto();
    deferredLoginDto.setOtp(queryParams.get("otp"));
    deferredLoginDto.setSessionId(queryParams.get("sessionId"));
    deferredLoginDto.setAppId(appId);
    try {
      DeferredLoginService loginService = new DeferredLoginService();
      LoginResponse loginResponse = loginService.validate(deferredLoginDto);
      if (loginResponse == null) {
        ApiErrorHandler.unauthorized(response, callback, new RuntimeException("Expired or invalid OTP provided"));
        return true;
      }
      String redirectUrl = HandlerUtils.buildWjsPageUrl(hostname, appId, queryParams.get(FUN_QUERY_PARAM), queryParams.get(CALLBACK_URL_QUERY_PARAM));
      response.setStatus(HttpStatus.OK_200);
      // Both cookies are added before the redirect is sent, so they travel on the redirect
      // response.
      Response.addCookie(response, CookieUtils.createJWTCookie(appId, loginResponse.getAccessToken()));
      Response.addCookie(response, CookieUtils.createSessionCookie(appId));
      Response.sendRedirect(request, response, callback, redirectUrl);
    } catch (IOException e) {
      ApiErrorHandler.badRequest(response, callback, "bad request "+e.getMessage());
    } catch (Exception e) {
      ApiErrorHandler.unauthorized(response, callback, e);
    }
    return true;

  }
}
