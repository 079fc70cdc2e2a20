/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OpenID Connect identity provider of the v3 login (not rebuilt): discovery,
 * /authorize, /token (authorization code with PKCE S256, and refresh token, for the client id and
 * secret it is started with), /userinfo, /jwks and /logout (ends the session of a refresh token),
 * with one account. Its tokens are JWTs carrying sid and preferred_username, signed RS256 with a key
 * of its own that /jwks publishes. The dispatcher reaches it through oidc.discoveryUrl in
 * dispatcher.yaml.
 * Run by hand: java standin.OidcIdentityProvider &lt;port&gt; &lt;user&gt; &lt;clientId&gt; &lt;clientSecret&gt;.
 */
public class OidcIdentityProvider extends SignInServer {

    private static final String KEY_ID = UUID.randomUUID().toString();
    private static final KeyPair KEYS = rsaKeys();
    private static final Algorithm KEY = Algorithm.RSA256((RSAPublicKey) KEYS.getPublic(), (RSAPrivateKey) KEYS.getPrivate());
    private static final int REFRESH_EXPIRES_IN = 1800;
    private int expiresIn = 300;
    private final Set<String> endedSessions = ConcurrentHashMap.newKeySet();

    public OidcIdentityProvider(int port, String user, String clientId, String clientSecret) throws IOException {
        super(port, user);
        // The discovery document lists only the issuer and endpoints. OpenID Connect Discovery
        // also requires response_types_supported, subject_types_supported and
        // id_token_signing_alg_values_supported, so a client that checks for them fails here.
        server.createContext("/.well-known/openid-configuration", exchange -> json(exchange, 200, Map.of(
                "issuer", baseUrl(),
                "authorization_endpoint", baseUrl() + "/authorize",
                "token_endpoint", baseUrl() + "/token",
                "userinfo_endpoint", baseUrl() + "/userinfo",
                "jwks_uri", baseUrl() + "/jwks",
                "end_session_endpoint", baseUrl() + "/logout")));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", exchange -> {
            Map<String, String> form = form(exchange);
            boolean client = clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"));
            if ("refresh_token".equals(form.get("grant_type"))) {
                String sid = session(form.get("refresh_token"));
                if (!client || sid == null) {
                    json(exchange, 400, Map.of("error", "invalid_grant"));
                } else {
                    tokens(exchange, sid);
                }
                return;
            }
            Map<String, String> request = redeem(form);
            if (request == null || !client || !challenge(form.get("code_verifier")).equals(request.get("code_challenge"))) {
                json(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            tokens(exchange, UUID.randomUUID().toString());
        });
        server.createContext("/logout", exchange -> {
            Map<String, String> form = form(exchange);
            String sid = session(form.get("refresh_token"));
            if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")) || sid == null) {
                json(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            endedSessions.add(sid);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        RSAPublicKey key = (RSAPublicKey) KEYS.getPublic();
        server.createContext("/jwks", exchange -> send(exchange, 200,
                "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"%s\",\"n\":\"%s\",\"e\":\"%s\"}]}"
                        .formatted(KEY_ID, base64Url(key.getModulus()), base64Url(key.getPublicExponent()))));
        server.createContext("/userinfo", exchange -> {
            String name = bearer(exchange);
            if (name == null) {
                json(exchange, 401, Map.of("error", "invalid_token"));
            } else {
                json(exchange, 200, Map.of("sub", name, "preferred_username", name));
            }
        });
        server.start();
    }

    /**
     * How long the access tokens it hands out from now on live (300 seconds unless set).
     */
    public void setAccessTokenSeconds(int seconds) {
        expiresIn = seconds;
    }

    private void tokens(HttpExchange exchange, String sid) throws IOException {
        String access = token(sid, expiresIn);
        accessTokens.put(access, account);
        // No id_token is returned. OpenID Connect returns one from the token endpoint in the
        // authorization code flow, so only the access token carries sid and preferred_username
        // here.
        json(exchange, 200, Map.of("access_token", access, "refresh_token", token(sid, REFRESH_EXPIRES_IN),
                "token_type", "Bearer", "expires_in", expiresIn, "refresh_expires_in", REFRESH_EXPIRES_IN));
    }

    /**
     * The session of a token this provider signed, still valid and not logged out; else null.
     */
    private String session(String token) {
        try {
            String sid = JWT.require(KEY).withIssuer(baseUrl()).build().verify(token).getClaim("sid").asString();
            return endedSessions.contains(sid) ? null : sid;
        } catch (Exception e) {
            return null;
        }
    }

    private String token(String sid, int seconds) {
        return JWT.create().withKeyId(KEY_ID).withIssuer(baseUrl()).withSubject(account).withClaim("preferred_username", account)
                .withClaim("sid", sid).withExpiresAt(Instant.now().plusSeconds(seconds)).sign(KEY);
    }

    private static KeyPair rsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("OpenID Connect stand-in on "
                + new OidcIdentityProvider(Integer.parseInt(args[0]), args[1], args[2], args[3]).baseUrl());
    }
}
