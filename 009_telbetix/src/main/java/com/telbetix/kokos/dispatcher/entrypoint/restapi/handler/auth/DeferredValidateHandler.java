/*
 * Validates a one-time password for a deferred login. A POST body, either JSON or a URL-encoded
 * form, becomes a session id and OTP pair and is passed to the deferred login service. On success,
 * the access and refresh tokens are returned as response headers and as an auth cookie scoped to
 * the application id from the URI, and the login's setup object is serialised as the JSON body.
 * Body and validation failures become 400 or 401 responses.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.DeferredLoginService;
import com.telbetix.kokos.auth.model.DeferredLoginDto;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.CookieUtils;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class DeferredValidateHandler extends Handler.Abstract {

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String httpMethod = request.getMethod();
		// Only POST is served; every other method gets a 405 error page.
		switch (httpMethod) {
		case "POST":
			return handlePost(request, response, callback);
		default:
			Response.writeError(request, response, callback, HttpStatus.METHOD_NOT_ALLOWED_405);
			return true;
		}
	}

	boolean handlePost(Request request, Response response, Callback callback) {
		try {
			String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);

			DeferredLoginDto deferredLoginDto = new DeferredLoginDto();
			String appId = HandlerUtils.extractApplicationIdFromURI(request);

			// A request with no Content-Type header makes contains throw NullPointerException,
			// which the generic catch below answers as 401. Types are matched by substring, so
			// "application/json; charset=utf-8" still takes the JSON branch.
			if (requestContentType.contains("application/json")) {
				deferredLoginDto = BodyParser.getJsonBodyAsPOJO(request, DeferredLoginDto.class);
			} else if (requestContentType.contains("application/x-www-form-urlencoded")) {
				// Form fields that are absent leave null in the DTO rather than failing here.
				Map<String, String> form = BodyParser.getUrlencodedForm(request);
				deferredLoginDto.setSessionId(form.get("sessionId"));
				deferredLoginDto.setOtp(form.get("otp"));
			} else {
				ApiErrorHandler.badRequest(response, callback, "Content type not supported");
				return true;
			}

			DeferredLoginService loginService = new DeferredLoginService();

			LoginResponse loginResponse = loginService.validate(deferredLoginDto);
			// A null result means an expired or invalid OTP; this path reports the request as
			// handled once the error response is sent.
			if (loginResponse == null) {
				ApiErrorHandler.unauthorized(response, callback,
						new RuntimeException("Expired or invalid OTP provided"));
				return true;
			}
			response.setStatus(HttpStatus.OK_200);

			response.getHeaders().add("X-Telbetix-Access-Token", loginResponse.getAccessToken());
			response.getHeaders().add("X-Telbetix-Refresh-Token", loginResponse.getRefreshToken());
			Response.addCookie(response, CookieUtils.createJWTCookie(appId, loginResponse.getAccessToken()));

			response.write(true, ByteBuffer
					.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(loginResponse.getScpClo().getSetup())),
					callback);
		} catch (IOException e) {
			ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
		} catch (Exception e) {
			ApiErrorHandler.unauthorized(response, callback, e);
		}
		return true;
	}

}
