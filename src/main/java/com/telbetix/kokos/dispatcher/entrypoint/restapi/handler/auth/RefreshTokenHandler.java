/*
 * Issues a new access token from a refresh token, sent either as the urlencoded form field
 * refreshToken or as a JSON body mapped to RefreshTokenDTO. RefreshTokenService verifies the
 * token. On success the new token is returned in the X-Telbetix-Access-Token header of an empty
 * 200 response, and a TokenVerificationException becomes a 401.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.RefreshTokenService;
import com.telbetix.kokos.auth.exception.TokenVerificationException;
import com.telbetix.kokos.dispatcher.model.RefreshTokenDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class RefreshTokenHandler extends Handler.Abstract {

	private static final String REFRESH_TOKEN = "refreshToken";

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {

		RefreshTokenDTO dto = null;

		String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
		try {
			// The type is matched by substring, so a charset suffix still selects the form branch;
			// every other content type is parsed as JSON.
			if (requestContentType.contains("application/x-www-form-urlencoded")) {
				dto = new RefreshTokenDTO();
				Map<String, String> form = BodyParser.getUrlencodedForm(request);

				dto.setRefreshToken(form.get(REFRESH_TOKEN));

			} else {
				dto = BodyParser.getJsonBodyAsPOJO(request, RefreshTokenDTO.class);
			}

		} catch (IOException e) {
			// Only an IOException from parsing becomes a 400, with the message prefixed by "bad
			// request".
			ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
			return true;
		}

		try {
			RefreshTokenService refreshTokenService = new RefreshTokenService();
			String accessToken = refreshTokenService.getNewAccessToken(dto.getRefreshToken());
			response.setStatus(200);
			response.getHeaders().add("X-Telbetix-Access-Token", accessToken);
			// A null buffer with last=true ends the response without a body and completes the
			// callback.
			response.write(true, null, callback);
		} catch (TokenVerificationException e) {
			ApiErrorHandler.unauthorized(response, callback, e);
		}

		return true;
	}

}
