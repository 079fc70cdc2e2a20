/*
 * Logs the user from the request attribute out of their app through LogoutService, then clears the
 * AuthToken cookie by sending an empty replacement that has already expired. Any failure,
 * including a missing user attribute, which fails at user.getApp(), is answered through
 * ApiErrorHandler.unauthorized.
 */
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

@SuppressWarnings("java:S1192")
public class WebupDisconnectionHandler extends Handler.Abstract {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        try {

            KokosUser user = (KokosUser) request.getAttribute("__kokos_user");

            // log out the user from its app
            new LogoutService().logout(user, KokosDispatcherConfiguration.resolveVariablesAndGetApp(user.getApp(), user));

            // create an empty cookie to erase the session cookie
            String cookiePath = request.getHttpURI().getPath().replaceAll("(/[^/]+/[^/]+/[^/]+).*", "$1");
            // The cookie path keeps the first three segments of the request path, e.g.
            // /api/app1/v2/logout becomes /api/app1/v2, and a shorter path is left whole; an empty
            // value with max-age 0 makes the browser drop its cookie of that name and path, with
            // SameSite and Secure taken from the auth configuration.
            HttpCookie cookie = HttpCookie.build("AuthToken",
                            "")
                    .maxAge(0)
                    .path(cookiePath)
                    .sameSite(HttpCookie.SameSite.from(KokosAuthConfiguration
                            .getInstance()
                            .getSameSiteCookie()))
                    .httpOnly(true)
                    .secure(KokosAuthConfiguration
                            .getInstance()
                            .getSecureCookie())
                    .build();

            Response.addCookie(response, cookie);
            response.setStatus(200);
            // A last write with no content ends the response with an empty body.
            response.write(true, null, callback);
        } catch (Exception e) {
            ApiErrorHandler.unauthorized(response, callback, e);
        }
        return true;
    }
}
