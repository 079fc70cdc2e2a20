/*
 * Exchanges a one-time authorization code for an access token and refresh token pair. After the
 * POST check and the form or JSON parse, the client id and client secret must pass
 * OAuth2Service.isClientSecretValid. The code must then resolve through checkCode to a temporary
 * code whose app equals the application id in the URI. The tokens are written as a small JSON
 * object, and after that the code and the state are cleared in OAuth2Service.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.OAuth2Service;
import com.telbetix.kokos.auth.model.OAuth2TemporaryCode;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.model.OAuth2TokenRequestDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Handler for the OAuth2 token endpoint.
 * 
 * This handler receives the authorization code and generates the
 * access token and refresh token for the user identified by the code.
 */

public class OAuth2TokenHandler extends Handler.Abstract {

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		// A non-POST request gets a 405 with an empty body, completed directly through the
		// callback.
		if (!request.getMethod().equals("POST")) {
			response.setStatus(405);
			callback.succeeded();
			return true;
		}
		OAuth2TokenRequestDTO dto;
		String applicationId=HandlerUtils.extractApplicationIdFromURI(request);

		String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
		try {
			// The type is matched by substring, so charset suffixes still select the form branch;
			// any other type is read as JSON.
			if (requestContentType.contains("application/x-www-form-urlencoded")) {
				dto = new OAuth2TokenRequestDTO();
                Map<String, String> form = BodyParser.getUrlencodedForm(request);
				dto.setClientId(form.get("clientId"));
				dto.setClientSecret(form.get("clientSecret"));
				dto.setCode(form.get("code"));
				dto.setState(form.get("state"));
			} else {
				dto = BodyParser.getJsonBodyAsPOJO(request, OAuth2TokenRequestDTO.class);
			}
		} catch (Exception e) {
			ApiErrorHandler.badRequest(response, callback, e.getMessage());
			return true;
		}
		// The secret is checked before the code is looked up, so an unknown client is refused
		// without touching the stored code.
		if (!OAuth2Service.isClientSecretValid(dto.getClientId(), dto.getClientSecret())) {
			ApiErrorHandler.unauthorized(response, callback, new Exception("Client id or client secret aren't allowed"));
			return true;
		}
		try {
			OAuth2TemporaryCode temporaryCode = OAuth2Service.checkCode(dto.getCode());
			// A code issued for another application is refused even when it is otherwise valid.
			if (!temporaryCode.getApp().equals(applicationId)) {
				ApiErrorHandler.unauthorized(response, callback, new Exception("Unauthorized"));
				return true;
			}
			// Both tokens carry the username and properties saved with the temporary code, scoped
			// to the application in the URI.
			String accessToken = OAuth2Service.getAccessToken(temporaryCode.getUsername(), applicationId, temporaryCode.getProperties());
			String refreshToken = OAuth2Service.getRefreshToken(temporaryCode.getUsername(), applicationId, temporaryCode.getProperties());
			response.write(true,
					ByteBuffer.wrap(String.format("{\"accessToken\": \"%s\", \"refreshToken\": \"%s\"}", accessToken, refreshToken).getBytes(StandardCharsets.UTF_8)), callback);
			OAuth2Service.clearCode(dto.getCode());
			OAuth2Service.clearState(dto.getState());
		} catch (Exception e) {
			// Any exception from checkCode, token creation or clearing is reported as 401.
			ApiErrorHandler.unauthorized(response, callback, e);
			return true;
		}

		return true;
	}

}
