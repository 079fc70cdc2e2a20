/*
 * Shared helpers for the REST handlers. They take the app id from /api/{appId}/v2 or v3 paths,
 * turn a JSON or form login body into a TelbetixLogin, run a FUN into the response, look up an
 * OAuth identity provider, build error and web-app page URLs, and set or clear the HttpOnly v3
 * token cookies. Methods that write an error answer through ApiErrorHandler then return null or
 * nothing, so callers must not write to the response again.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler;

import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OAuthApp;
import com.telbetix.kokos.auth.model.TelbetixLogin;
import com.telbetix.kokos.dispatcher.caller.FunService;
import com.telbetix.kokos.dispatcher.metrics.Metrics;
import com.telbetix.kokos.dispatcher.metrics.MetricsType;
import com.telbetix.kokos.dispatcher.model.LoginRequestDTO;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.util.BodyParser;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class HandlerUtils {
    public static final String HTTPS_PROTOCOL = "https://";
    public static final String WEBUPJS_PATH = "/web/app/";
    public static final String OAUTH2_ERROR_PAGE_PATH_WITH_APP = "/app/%s/authentication/oauth2/authorize/error";
    public static final String OAUTH2_ERROR_PAGE_PATH  = "/app/authentication/oauth2/authorize/error";

    /**
     * Group 1 is the segment after "/api/", taken when "/v2" or "/v3" follows it:
     * "/api/KOKOS/v2/fun" gives "KOKOS", while "/api/KOKOS/v1" gives no match.
     */
    private static final String APPLICATION_ID_PATTERN_V2 ="^/api/([^/]+)/v[2,3]";

    public static void dispatchFun(Request request, Response response, Callback callback, ExecutionContext context, Fun fun, Boolean async, boolean coreResponse) {
        // Runs the same steps as the tail of FunHandler.dispatchFUN for callers that already hold
        // an ExecutionContext; any exception, including one from executeFun, answers 500 instead
        // of propagating.
        try (TelbetixSpan dispatchFunSpan = new TelbetixSpan()) {
            dispatchFunSpan.startSpan("Dispatch FUN");

            FunService service = new FunService();
            // Set before the body because the buffered stream may commit the response as it fills.
            response.setStatus(200);
            service.executeFun(fun, context, Response.asBufferedOutputStream(request, response), async, coreResponse);
            // last=true with no content ends the response and completes the callback.
            response.write(true, null, callback);

            Metrics.incrementCounter(MetricsType.FUN_COUNTER, 1, "service", fun.getService(),"function", fun.getFunction());

        } catch (Exception e) {
            ApiErrorHandler.internalServerError(response, callback, e);
        }
    }

    /**
     * Extracts the application identifier from the URI using a regular expression.
     * The application identifier appears as the second path segment in the URI.
     * 
     * @param request The incoming HTTP request
     * @return The extracted application identifier (second segment after "/api/")
     *         or null if no valid application identifier is found
     */
    public static String extractApplicationIdFromURI(Request request) {
        // Compiled on every call; find() with the ^ anchor matches only at the start of the path.
        Pattern pattern = Pattern.compile(APPLICATION_ID_PATTERN_V2);
        
        Matcher matcher = pattern.matcher(request.getHttpURI().getPath());
        
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        return null;
    }

    public static TelbetixLogin createLoginDto(Request request, Response response, Callback callback) throws IOException {
        // The header is used without a null check, so callers must make sure Content-Type is
        // present before calling.
        String requestContentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
        String applicationId = HandlerUtils.extractApplicationIdFromURI(request);
        String requestAcceptLanguage = request.getHeaders().get(HttpHeader.ACCEPT_LANGUAGE);

        TelbetixLogin dto = new TelbetixLogin();
        dto.setLocale(requestAcceptLanguage);

        // A substring test, so "application/json; charset=UTF-8" also selects JSON.
        if (requestContentType.contains(MimeTypes.Type.APPLICATION_JSON.asString())) {
            LoginRequestDTO requestDTO = BodyParser.getJsonBodyAsPOJO(request, LoginRequestDTO.class);
            dto.setUserId(requestDTO.getUsr());
            dto.setPassword(requestDTO.getPwd());
            dto.setEnvKey(requestDTO.getEnvKey());
            dto.setDevice(requestDTO.getDevice());
        } else if (requestContentType.contains(MimeTypes.Type.FORM_ENCODED.asString())) {
            Map<String, String> form = BodyParser.getUrlencodedForm(request);
            // Form logins take the user id from "usr" first and fall back to "user"; a missing
            // device becomes "" here, while the JSON branch keeps whatever the DTO holds.
            dto.setUserId(form.get("usr")!= null ? form.get("usr") : form.get("user"));
            dto.setPassword(form.get("pwd"));
            dto.setEnvKey(form.get("envKey"));
            dto.setDevice(form.getOrDefault("device", ""));
        } else {
            // The 400 is already written when null comes back, so callers must stop.
            ApiErrorHandler.badRequest(response, callback, "Content type not supported");
            return null;
        }

        dto.setApp(applicationId);

        // Checked after the body is read, so a request with no app id in the path still has its
        // body consumed.
        if (dto.getApp() == null || dto.getApp().isBlank()) {
            ApiErrorHandler.badRequest(response, callback, "app key is mandatory");
            return null;
        }
        return dto;
    }

    public static Optional<OAuthApp> readIdpOauthConfig(String idpName ) {
        // Returns the first identity provider whose name equals idpName exactly, or an empty
        // Optional when none does.
        return KokosAuthConfiguration.getInstance()
                .getOauthIdps()
                .stream()
                .filter(app -> app.getName().equals(idpName))
                .findFirst();
    }

    public static String extractHostname(Request request) {
        // A non-empty X-Forwarded-Host wins over Host; with neither header present the result is
        // null.
        String forwarderHost = request.getHeaders().get(HttpHeader.X_FORWARDED_HOST);
        return (forwarderHost != null && !forwarderHost.isEmpty())
                ? forwarderHost
                : request.getHeaders().get(HttpHeader.HOST);
    }

    /**
     * Composes an error page URL with hostname, query params error and redirectUrl.
     *
     * @param hostname  hostname to build the page URL
     * @param appId      the app name (optional)
     * @param errorMessage error to insert in the query parameter error (required)
     * @return URL for an error page with query params
     */
    public static String buildErrorPageUrl(String hostname, String appId, String errorMessage) {
        String baseUrl;
        if(appId != null && !appId.isEmpty()){
            baseUrl = HTTPS_PROTOCOL + hostname + String.format(OAUTH2_ERROR_PAGE_PATH_WITH_APP, appId);
        } else {
            baseUrl = HTTPS_PROTOCOL + hostname + OAUTH2_ERROR_PAGE_PATH;
        }

        // Null without an app id, so the redirectUrl parameter is then left out.
        String redirectUrl = buildWjsPageUrl(hostname, appId);

        String encodedError = URLEncoder.encode(errorMessage, StandardCharsets.UTF_8);

        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        urlBuilder.append("?error=").append(encodedError);

        if (redirectUrl != null && !redirectUrl.isEmpty()){
            String encodedRedirectUrl = URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8);
            urlBuilder.append("&redirectUrl=").append(encodedRedirectUrl);
        }

        return urlBuilder.toString();
    }

    public static String buildWjsPageUrl(String hostname, String appId) {
        // Returns null rather than a URL without an app, and callers must check for it.
        if (appId != null && !appId.isEmpty()){
            return HTTPS_PROTOCOL + hostname + WEBUPJS_PATH + appId;
        }
        return null;
    }

    /**
     * The web app page with the FUN to open and the address to call back, each only when given.
     */
    public static String buildWjsPageUrl(String hostname, String appId, String fun, String callbackUrl) {
        // Needs a non-empty appId: otherwise the base URL is null and new StringBuilder(null) in
        // appendPageQuery throws NullPointerException.
        return appendPageQuery(buildWjsPageUrl(hostname, appId), fun, callbackUrl);
    }

    /**
     * The v3 session cookies: the access token and the refresh token, HttpOnly, each living as long
     * as its token.
     */
    public static void buildV3WjsSession(Response response, String accessToken, String refreshToken, long accessTokenExpiresIn, long refreshTokenExpiresIn) {
        // Max-Age takes the expiresIn values as seconds, so each cookie lapses with its own token.
        Response.addCookie(response, v3Cookie("V3AuthToken", accessToken, accessTokenExpiresIn));
        Response.addCookie(response, v3Cookie("V3RefreshAuthToken", refreshToken, refreshTokenExpiresIn));
    }

    /**
     * Ends the v3 session in the browser: both cookies expire at once.
     */
    public static void destroyV3WjsSession(Response response) {
        // Max-Age 0 tells the browser to drop the cookie; the names and the path "/" match the
        // ones buildV3WjsSession sets, and the browser needs that match to replace them.
        Response.addCookie(response, v3Cookie("V3AuthToken", "", 0));
        Response.addCookie(response, v3Cookie("V3RefreshAuthToken", "", 0));
    }

    public static String buildV3WjsIndexPageUrl(String currentHost, String appId, Map<String, Object> params) {
        // currentHost is used verbatim, with no scheme added as buildWjsPageUrl does; a "fun" or
        // "callbackUrl" entry that is not a String throws ClassCastException, and an absent one is
        // skipped.
        return appendPageQuery(currentHost + WEBUPJS_PATH + appId, (String) params.get("fun"), (String) params.get("callbackUrl"));
    }

    public static String buildV3WjsErrorPageUrl(String currentHost, String appId, String errorMessage) {
        // Unlike buildErrorPageUrl, this adds no redirectUrl and no scheme.
        return currentHost + String.format(OAUTH2_ERROR_PAGE_PATH_WITH_APP, appId) + "?error=" + URLEncoder.encode(errorMessage, StandardCharsets.UTF_8);
    }

    /**
     * The Base64 of the map as a JSON object of strings: the form of the v3 X-Data-* headers.
     */
    public static String serializeMap(Map<String, String> map) throws JsonProcessingException {
        return RegexManager.serializeProperties(map);
    }

    private static String appendPageQuery(String url, String fun, String callbackUrl) {
        StringBuilder page = new StringBuilder(url);
        // Blank values are skipped, and the callback parameter opens the query with '?' only when
        // nothing has yet, for example ".../web/app/A?fun=S.f&callbackUrl=https%3A%2F%2Fx%2Fcb".
        if (fun != null && !fun.isBlank()) {
            page.append("?fun=").append(URLEncoder.encode(fun, StandardCharsets.UTF_8));
        }
        if (callbackUrl != null && !callbackUrl.isBlank()) {
            page.append(page.indexOf("?") < 0 ? "?" : "&").append("callbackUrl=").append(URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8));
        }
        return page.toString();
    }

    private static HttpCookie v3Cookie(String name, String value, long maxAge) {
        // Path "/" sends both cookies with every request to the host; SameSite and Secure follow
        // the auth configuration like the other cookies.
        return CookieUtils.createCookie(name, value, "/", maxAge,
                HttpCookie.SameSite.from(KokosAuthConfiguration.getInstance().getSameSiteCookie()),
                true, KokosAuthConfiguration.getInstance().getSecureCookie());
    }
}
