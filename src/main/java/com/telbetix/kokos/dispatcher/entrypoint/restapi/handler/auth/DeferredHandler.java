/*
 * Starts a deferred login from a POST body, which is turned into a login DTO. A user with that
 * DTO's id, app and device is built so the app's variables can be resolved. The deferred login
 * service then authorizes the request, and the DTO it returns is sent back as JSON with status
 * 200.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.DeferredLoginService;
import com.telbetix.kokos.auth.model.DeferredLoginDto;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class DeferredHandler extends Handler.Abstract {

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String httpMethod = request.getMethod();

		// Only POST is processed; any other method is answered with 405 Method Not Allowed.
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
			TelbetixLogin dto = HandlerUtils.createLoginDto(request, response, callback);
			// A null DTO makes this handler return false, telling Jetty the request was not
			// handled here; this method writes nothing more.
			if (dto == null)
				return false;
			KokosUser user = new KokosUser();
			user.setUsername(dto.getUserId());
			user.setApp(dto.getApp());
			user.setDevice(dto.getDevice());
			App app = KokosDispatcherConfiguration.resolveVariablesAndGetApp(dto.getApp(), user);
			DeferredLoginService loginService = new DeferredLoginService();
			DeferredLoginDto deferredLoginDto = loginService.authorize(dto, app);
			response.setStatus(HttpStatus.OK_200);
			response.write(true, ByteBuffer.wrap(ObjectMapperWrapper.getWriter().writeValueAsBytes(deferredLoginDto)),
					callback);
		} catch (IOException e) {
			ApiErrorHandler.badRequest(response, callback, "bad request " + e.getMessage());
		} catch (Exception e) {
			ApiErrorHandler.unauthorized(response, callback, e);
		}
		return true;
	}
}
