/*
 * Handles the login form post of an OAuth2 authorization flow. It accepts only POST, reads
 * clientId, state, user and password from a urlencoded form or a JSON body, and requires the
 * client id to match a configured OAuth app. It then logs the user in to the application named in
 * the URI and answers with a 307 redirect to the client's redirect URL, which OAuth2Service builds
 * from the user, state, client id and login properties. A failed login sends the browser back to
 * the login form through OAuth2AuthorizeHandler.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.LoginService;
import com.telbetix.kokos.auth.OAuth2Service;
import com.telbetix.kokos.auth.model.LoginResponse;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.model.OAuth2LoginRequestDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class OAuth2LoginHandler extends Handler.Abstract {

	private static final String USER = "user";
	private static final String PASSWORD = "password";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {

		// Any other method gets a 405 with an empty body; callback.succeeded() completes the
		// response because nothing is written.
		if (!request.getMethod().equals("POST")) {
			response.setStatus(405);
			callback.succeeded();
			return true;
		}

		OAuth2LoginRequestDTO dto;

		String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
		try {
			// The check uses contains rather than equals, so a value such as
			// "application/x-www-form-urlencoded; charset=UTF-8" still takes the form branch.
			// Every other content type is parsed as JSON into the DTO.
			if (requestContentType.contains("application/x-www-form-urlencoded")) {
				dto = new OAuth2LoginRequestDTO();
				Map<String, String> form = BodyParser.getUrlencodedForm(request);

				dto.setClientId(form.get("clientId"));
				dto.setState(form.get("state"));
				dto.setUser(form.get(USER));
				dto.setPassword(form.get(PASSWORD));
			} else {
				dto = BodyParser.getJsonBodyAsPOJO(request, OAuth2LoginRequestDTO.class);
			}
		} catch (Exception e) {
			// Parse errors from either branch become a 400 that carries the exception message.
			ApiErrorHandler.badRequest(response, callback, e.getMessage());
			return true;
		}

		String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
		Optional<OAuthApp> oAuthApp = OAuth2Service.getOAuthApp(dto.getClientId());
		if (oAuthApp.isEmpty()) {
			ApiErrorHandler.unauthorized(response, callback, new Exception("client id not allowed"));
			return true;
		}
		
		// The redirect URL is resolved before the login attempt so that the catch block can return
		// the user to the login form with the same URL.
		String redirectUrl=OAuth2AuthorizeHandler.getRedirectUrl(oAuthApp.get(), applicationId);
		try {
			App app = KokosDispatcherConfiguration.resolveVariablesAndGetApp(applicationId, new KokosUser());
			LoginService loginService = new LoginService();
			TelbetixLogin loginDTO = new TelbetixLogin();
			loginDTO.setApp(applicationId);
			loginDTO.setUserId(dto.getUser());
			loginDTO.setPassword(dto.getPassword());
			// The device is fixed to "W" for every login made through this flow.
			loginDTO.setDevice("W");
			LoginResponse loginResponse = loginService.login(loginDTO, app);
			URI clientRedirect = OAuth2Service.createClientRedirectURI(redirectUrl, dto.getUser(), applicationId,
					dto.getState(), oAuthApp.get().getClientId(), loginResponse.getProperties());
			Response.sendRedirect(request, response, callback, 307, clientRedirect.toString(), false);
		} catch (Exception e) {
			// Any failure in resolving the app, logging in or building the redirect URI returns
			// the user to the login form with the exception message. The caller receives no error
			// status.
			OAuth2AuthorizeHandler.sendRedirectToLoginForm(request, response, callback, applicationId, dto.getClientId(), redirectUrl, dto.getState(), e.getMessage());
			return true;

		}
		return true;
	}

}
