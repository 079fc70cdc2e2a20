/*
 * Wraps another handler and lets a request through only when it carries a token that authorizes to
 * a user. Tokens are tried in order: the AuthToken cookie, then the Authorization header, then the
 * X-Telbetix-Api-Key header. The first non-blank one is checked, and the later sources are
 * skipped. The resulting user is stored as a request attribute for downstream handlers, and any
 * failure is answered as unauthorized.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.auth.AuthorizationService;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.List;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class AuthHandler extends Handler.Wrapper {

    public static final String KOKOS_USER_ATTRIBUTE = "__kokos_user";
    public static final String AUTH_COOKIE_KEY = "AuthToken";


    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String token = "";
        KokosUser user = null;

        try(TelbetixSpan verifyTokenSpan = new TelbetixSpan()) {
            verifyTokenSpan.startSpan("Token Verification");

            // Every cookie named AuthToken is checked in turn, so with duplicates the last one's
            // value becomes the token.
            List<HttpCookie> cookies = Request.getCookies(request);
            for (HttpCookie c : cookies) {
                if (c.getName().equals(AUTH_COOKIE_KEY)) {
                    token = c.getValue();
                    if (token != null && !token.isBlank()) {
                        user = new AuthorizationService().authorizeJWT(token);
                    }
                }
            }

            if(token == null || token.isBlank()){
                token = request.getHeaders().get(HttpHeader.AUTHORIZATION.asString());
                if(token != null && !token.isBlank()) user = new AuthorizationService().authorizeJWT(token);
            }

            if(token == null || token.isBlank()){
                token = request.getHeaders().get("X-Telbetix-Api-Key");
                if(token != null && !token.isBlank()) user = new AuthorizationService().authorizeAPIKey(token);
            }

            // Reached with a null user when no source held a non-blank token; this gets the same
            // unauthorized answer as a failed verification.
            if(user == null){
                throw new Exception("Authorization token not found");
            }

        }catch (Exception e){
            ApiErrorHandler.unauthorized(response, callback, e);
            return true;
        }

        // Set only after success, so downstream handlers such as the API key creation handler can
        // read a non-null user.
        request.setAttribute(AuthHandler.KOKOS_USER_ATTRIBUTE, user);

        return super.handle(request, response, callback);
    }

}
