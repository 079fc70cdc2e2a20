package com.telbetix.kokos.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OpenIDConnectDiscoveryDTO;
import com.telbetix.kokos.auth.model.OpenIDConnectTokenResponse;
import com.telbetix.kokos.auth.model.OpenIDConnectTokenResponseDTO;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * The v3 login through an OpenID Connect identity provider: the authorization-code flow with PKCE.
 * The login redirect keeps the code verifier, the app and the login's parameters under a fresh
 * state; the callback redeems the code with that verifier. The state sent to the provider is
 * "state,origin", the origin being that of the address the user goes back to.
 */
public class OpenIDConnectService {

    public static final String CALLBACK_PATH = "/api/%s/v3/authentication/oidc/callback";
    private static final int LOGIN_STATE_TTL_SECONDS = 300;
    private static final String CODE_VERIFIER = "code_verifier";
    private static final String APP = "app";
    private static final String PARAMS = "params";

    public static OpenIDConnectDiscoveryDTO loadDiscovery(String discoveryUrl) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(discoveryUrl)).GET().build());
        OpenIDConnectDiscoveryDTO discovery = ObjectMapperWrapper.getReader().readValue(response.body(), OpenIDConnectDiscoveryDTO.class);
        discovery.setOpenIdConnectDiscoveryUrl(discoveryUrl);
        return discovery;
    }

    /**
     * A login may only go back to an address under one of the configured redirect prefixes.
     */
    public static boolean checkRedirectUri(String uri) {
        return uri != null && KokosAuthConfiguration.getInstance().getOidcRedirectUris().stream().anyMatch(uri::startsWith);
    }

    public static String createLoginRedirect(String postLoginRedirect, String appId, Map<String, String> params) throws Exception {
        KokosAuthConfiguration cfg = KokosAuthConfiguration.getInstance();
        PKCEManager pkce = new PKCEManager();
        String state = pkce.generateState();
        String verifier = pkce.generateCodeVerifier();
        Map<String, String> login = new HashMap<>();
        login.put(CODE_VERIFIER, verifier);
        login.put(APP, appId);
        login.put(PARAMS, ObjectMapperWrapper.getWriter().writeValueAsString(params));
        pkce.saveCodeVerifierState(state, login, LOGIN_STATE_TTL_SECONDS);

        String origin = origin(postLoginRedirect);
        return cfg.getOidcDiscovery().getAuthorizationEndpoint()
                + "?response_type=code&scope=openid"
                + "&client_id=" + encode(cfg.getOidcClientId())
                + "&redirect_uri=" + encode(origin + CALLBACK_PATH.formatted(appId))
                + "&state=" + encode(state + "," + origin)
                + "&code_challenge=" + pkce.generateCodeChallenge(verifier)
                + "&code_challenge_method=S256";
    }

    /**
     * Redeems the provider's code with the verifier kept under the state. A state unknown or past
     * its time throws TimeoutException; one made for another app, or a code the provider refuses,
     * throws.
     */
    public static OpenIDConnectTokenResponse verifyAuthCode(String code, String appId, String state, String currentHost) throws Exception {
        PKCEManager pkce = new PKCEManager();
        Map<String, String> login = pkce.getCodeVerifierState(state);
        if (login.get(CODE_VERIFIER) == null) {
            throw new TimeoutException("Login state expired");
        }
        try {
            pkce.clear(state);
        } catch (Exception e) {
            // without Redis the state lives in memory, which PKCEManager.clear leaves as it is
        }
        if (!login.get(APP).equals(appId)) {
            throw new Exception("Login state of another app");
        }
        KokosAuthConfiguration cfg = KokosAuthConfiguration.getInstance();
        String form = "grant_type=authorization_code"
                + "&code=" + encode(code)
                + "&redirect_uri=" + encode(currentHost + CALLBACK_PATH.formatted(appId))
                + "&client_id=" + encode(cfg.getOidcClientId())
                + "&client_secret=" + encode(cfg.getOidcClientSecret())
                + "&code_verifier=" + encode(login.get(CODE_VERIFIER));
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(cfg.getOidcDiscovery().getTokenEndpoint()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build());
        if (response.statusCode() != 200) {
            throw new Exception("Token request failed, status: " + response.statusCode() + " " + response.body());
        }
        OpenIDConnectTokenResponseDTO token = ObjectMapperWrapper.getReader().readValue(response.body(), OpenIDConnectTokenResponseDTO.class);
        Map<String, Object> params = ObjectMapperWrapper.getReader().forType(new TypeReference<Map<String, Object>>() {}).readValue(login.get(PARAMS));
        return new OpenIDConnectTokenResponse(token, params);
    }

    private static HttpResponse<String> send(HttpRequest request) throws Exception {
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }

    private static String origin(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
