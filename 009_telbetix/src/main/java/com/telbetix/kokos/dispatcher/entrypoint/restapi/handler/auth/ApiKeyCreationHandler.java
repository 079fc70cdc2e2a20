/*
 * Runs the API key creation function from the function catalogue as the user that an earlier
 * handler stored in a request attribute. The function's output is streamed into the response body,
 * and the response then completes with status 200.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.dispatcher.caller.FunService;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class ApiKeyCreationHandler extends Handler.Abstract {
	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {

		KokosUser user = (KokosUser) request.getAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE);

		ExecutionContext context = KokosDispatcherConfiguration.createContext(user);

		FunService service = new FunService();

		service.executeFun(Fun.fromString(FunCatalogue.APIKEY_CREATION_FUN.getFun()), context,
				Response.asBufferedOutputStream(request, response), false);

		response.setStatus(HttpStatus.OK_200);
		// A null buffer with last set to true adds no bytes; it only ends the response and
		// completes the callback.
		response.write(true, null, callback);
		return true;
	}

}
