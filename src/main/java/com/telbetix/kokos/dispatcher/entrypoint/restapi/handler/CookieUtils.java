/*
 * Builds the cookies the REST handlers set after authentication: a readable session cookie named
 * after the app, carrying a Base64 JSON login flag and expiry, and an HttpOnly cookie carrying the
 * bare access token. SameSite and Secure come from the auth configuration, and createCookie is the
 * shared builder that HandlerUtils also uses for its v3 cookies.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.eclipse.jetty.http.HttpCookie;

public class CookieUtils {

    private static final String SESSION_COOKIE_KEY = "_session";
    private static final String ROOT_PATH = "/";
    private static final String LOGGED_IN_TEMPLATE = "{\"loggedIn\":%b, \"expiration\":%d}";
    private static final String API_V2_PATH_TEMPLATE = "/api/%s/v2"; // For JWT cookie path

    public static HttpCookie createSessionCookie(String appId, boolean loggedIn) {
        long duration = KokosAuthConfiguration.getInstance().getAccessTokenDuration().getSeconds();
        // Expiry in epoch milliseconds, derived from seconds: with a duration of 3600 and a
        // current second of 1000 it is (1000 + 3600) * 1000 = 4600000.
        long expirationMs = (Instant.now().getEpochSecond() + duration) * 1000;
        String cookieValue = String.format(LOGGED_IN_TEMPLATE, loggedIn, expirationMs);
        // HttpOnly is false, so page scripts can read the login flag; Max-Age equals the token
        // duration, so the cookie lapses with the token.
        return createCookie(
                appId + SESSION_COOKIE_KEY,
                encodeForCookie(cookieValue),
                ROOT_PATH,
                duration,
                HttpCookie.SameSite.from(KokosAuthConfiguration.getInstance().getSameSiteCookie()),
                false,
                KokosAuthConfiguration.getInstance().getSecureCookie()
        );
    }

    public static HttpCookie createJWTCookie(String appId, String accessToken) {
        // Every "Bearer" occurrence is removed and whitespace trimmed, so "Bearer abc" becomes
        // "abc"; the path /api/{appId}/v2 limits the requests the browser sends it with.
        return createCookie(
                "AuthToken",
                accessToken.replace("Bearer", "").trim(),
                String.format(API_V2_PATH_TEMPLATE, appId),
                KokosAuthConfiguration.getInstance().getAccessTokenDuration().getSeconds(),
                HttpCookie.SameSite.from(KokosAuthConfiguration.getInstance().getSameSiteCookie()),
                true,
                KokosAuthConfiguration.getInstance().getSecureCookie()
        );
    }

    static HttpCookie createCookie(String name, String value, String path, long maxAge,
                                           HttpCookie.SameSite sameSite, boolean httpOnly, boolean secure) {
        return HttpCookie
                .build(name, value)
                .maxAge(maxAge)
                .path(path)
                .sameSite(sameSite)
                .httpOnly(httpOnly)
                .secure(secure)
                .build();
    }

    private static String encodeForCookie(String value) {
        if (value == null) return "";
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The session cookie of a user who has just logged in.
     */
    public static HttpCookie createSessionCookie(String appId) {
        return createSessionCookie(appId, true);
    }
}
