package com.telbetix.kokos.auth;

import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.JwkProviderBuilder;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.model.OpenIDConnectDiscoveryDTO;
import com.telbetix.kokos.auth.model.OpenIDConnectTokenResponse;
import com.telbetix.kokos.auth.model.OpenIDConnectTokenResponseDTO;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * The v3 login through an OpenID Connect identity provider: the authorization-code flow with PKCE.
 * The login redirect keeps the code verifier, the app and the login's parameters under a fresh
 * state; the callback redeems the code with that verifier. The state sent to the provider is
 * "state,origin", the origin being that of the address the user goes back to. The provider's access
 * tokens are checked against the keys it publishes (jwks_uri); its refresh tokens renew them.
 */
public class OpenIDConnectService {

    /**
     * %s is the app ID. Login and code redemption must format it with the same app ID for the
     * provider to accept the code.
     */
    public static final String CALLBACK_PATH = "/api/%s/v3/authentication/oidc/callback";
    /**
     * The saved verifier, app and params live for 300 s. A callback after that fails with
     * TimeoutException.
     */
    private static final int LOGIN_STATE_TTL_SECONDS = 300;
    private static final String CODE_VERIFIER = "code_verifier";
    private static final String APP = "app";
    private static final String PARAMS = "params";
    /**
     * Built once, from the jwks_uri of the first discovery seen. A later change of discovery does
     * not replace it.
     */
    private static JwkProvider keys;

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
        // A plain prefix match on the raw string. A null address is never accepted.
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
        // Saved under the bare state. The callback must strip the ",origin" suffix before calling
        // verifyAuthCode.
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
            // Cleared before the app check and the token request, so the state is spent even if
            // those fail.
            pkce.clear(state);
        } catch (Exception e) {
            // without Redis the state lives in memory, which PKCEManager.clear leaves as it is
        }
        if (!login.get(APP).equals(appId)) {
            throw new Exception("Login state of another app");
        }
        OpenIDConnectTokenResponseDTO token = requestToken("grant_type=authorization_code"
                + "&code=" + encode(code)
                + "&redirect_uri=" + encode(currentHost + CALLBACK_PATH.formatted(appId))
                + "&code_verifier=" + encode(login.get(CODE_VERIFIER)));
        // Params come back as JSON values, so nested maps and numbers keep their JSON shape rather
        // than being strings.
        Map<String, Object> params = ObjectMapperWrapper.getReader().forType(new TypeReference<Map<String, Object>>() {}).readValue(login.get(PARAMS));
        return new OpenIDConnectTokenResponse(token, params);
    }

    /**
     * The user of a valid access token of the provider, for the app: its session (the token's sid,
     * else the refresh token's), name and expiry. An expired token throws TokenExpiredException;
     * one the provider's keys or issuer don't match throws too.
     */
    public static KokosUser authorize(String appId, String accessToken, String refreshToken) throws Exception {
        OpenIDConnectDiscoveryDTO discovery = KokosAuthConfiguration.getInstance().getOidcDiscovery();
        // Checks the signature with the key named by the token's kid, the issuer and the expiry.
        DecodedJWT token = JWT.require(Algorithm.RSA256(keyProvider(discovery))).withIssuer(discovery.getIssuer()).build().verify(accessToken);
        String sessionId = token.getClaim("sid").asString();
        if (sessionId == null && refreshToken != null) {
            // The refresh token is only decoded, not verified. Only its sid is taken.
            sessionId = JWT.decode(refreshToken).getClaim("sid").asString();
        }
        String username = token.getClaim("preferred_username").asString();
        KokosUser user = new KokosUser();
        user.setSessionId(sessionId);
        // Falls back to the subject when preferred_username is absent.
        user.setUsername(username != null ? username : token.getSubject());
        user.setApp(appId);
        // Expiry in epoch milliseconds.
        user.setExpiresAt(token.getExpiresAt().getTime());
        return user;
    }

    /**
     * New tokens for a refresh token; a refusal throws with the provider's status and answer.
     */
    public static OpenIDConnectTokenResponseDTO reloadSession(String refreshToken) throws Exception {
        return requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
    }

    /**
     * Ends the session at the provider (its end-session endpoint, with the refresh token, when both
     * are known) and clears the user's session data.
     */
    public static void logout(KokosUser user, String refreshToken) throws Exception {
        KokosAuthConfiguration cfg = KokosAuthConfiguration.getInstance();
        String endSession = cfg.getOidcDiscovery().getEndSessionEndpoint();
        if (endSession != null && refreshToken != null) {
            HttpResponse<String> response = postForm(endSession, clientCredentials() + "&refresh_token=" + encode(refreshToken));
            // Any 2xx counts as success here, whereas requestToken accepts only 200.
            if (response.statusCode() / 100 != 2) {
                throw new Exception("Logout failed, status: " + response.statusCode() + " " + response.body());
            }
        }
        // Reached only when the provider logout succeeded or was skipped. A refused end-session
        // throws before the local session is cleared.
        new SessionDAO(user).clear();
    }

    private static OpenIDConnectTokenResponseDTO requestToken(String grant) throws Exception {
        HttpResponse<String> response = postForm(KokosAuthConfiguration.getInstance().getOidcDiscovery().getTokenEndpoint(),
                grant + "&" + clientCredentials());
        if (response.statusCode() != 200) {
            throw new Exception("Token request failed, status: " + response.statusCode() + " " + response.body());
        }
        return ObjectMapperWrapper.getReader().readValue(response.body(), OpenIDConnectTokenResponseDTO.class);
    }

    private static String clientCredentials() {
        KokosAuthConfiguration cfg = KokosAuthConfiguration.getInstance();
        return "client_id=" + encode(cfg.getOidcClientId()) + "&client_secret=" + encode(cfg.getOidcClientSecret());
    }

    private static HttpResponse<String> postForm(String url, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build());
    }

    /**
     * The provider's public keys by key id, read from its jwks_uri and kept (jwks-rsa's cache).
     */
    private static synchronized RSAKeyProvider keyProvider(OpenIDConnectDiscoveryDTO discovery) throws Exception {
        // Synchronized so concurrent first calls build a single provider.
        if (keys == null) {
            keys = new JwkProviderBuilder(URI.create(discovery.getJwksUri()).toURL()).build();
        }
        JwkProvider jwks = keys;
        return new RSAKeyProvider() {
            @Override
            public RSAPublicKey getPublicKeyById(String keyId) {
                try {
                    return (RSAPublicKey) jwks.get(keyId).getPublicKey();
                } catch (Exception e) {
                    return null; // an unknown key: the signature check fails
                }
            }

            @Override
            public RSAPrivateKey getPrivateKey() {
                // Only used for verifying, so no private key is provided.
                return null;
            }

            @Override
            public String getPrivateKeyId() {
                return null;
            }
        };
    }

    private static HttpResponse<String> send(HttpRequest request) throws Exception {
        // A new client per request, closed once the response body has been read.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }

    private static String origin(String url) {
        URI uri = URI.create(url);
        // The raw authority keeps the port and any user-info in their encoded form.
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    private static String encode(String value) {
        // A null value is sent as an empty parameter rather than failing.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
