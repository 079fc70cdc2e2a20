package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.LogoutService;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.model.KokosUser;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Handler for disconnection request.
 * It retrieves the user to terminate the session, expires the auth cookie and sends back
 * a 200 OK status code without any content.
 */
public class WebupDisconnectionHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {

        try {
            // A missing user attribute throws on the next line and is answered as unauthorized.
            final KokosUser user = (KokosUser) request.getAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE);

            final LogoutService logoutService = new LogoutService();
            logoutService.logout(user, KokosDispatcherConfiguration.resolveVariablesAndGetApp(user.getApp(), user));

            // Keeps the first three path segments of the request URL as cookie path
            String cookiePath = request.getHttpURI().getPath().replaceAll("(/[^/]+/[^/]+/[^/]+).*", "$1");
            // An empty value with max age 0 asks the browser to drop it; the path, SameSite and
            // Secure settings have to match the original cookie for that to happen.
            HttpCookie cookie = HttpCookie.build("AuthToken", "")
                .maxAge(0L)
                .path(cookiePath)
                .sameSite(HttpCookie.SameSite.from(KokosAuthConfiguration.getInstance().getSameSiteCookie()))
                .httpOnly(true)
                .secure(KokosAuthConfiguration.getInstance().getSecureCookie())
                .build();

            Response.addCookie(response, cookie);
            response.setStatus(200);
            response.write(true, null, callback);
        } catch (Exception e) {
            ApiErrorHandler.unauthorized(response, callback, e);

        }

        return true;
    }
}
