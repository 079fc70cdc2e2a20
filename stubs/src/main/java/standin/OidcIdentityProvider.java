package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OpenID Connect identity provider of the v3 login (not rebuilt): discovery,
 * /authorize, /token (authorization code with PKCE S256, for the client id and secret it is
 * started with) and /userinfo, with one account. Its tokens are JWTs carrying sid and
 * preferred_username, signed with a key of its own. The dispatcher reaches it through
 * oidc.discoveryUrl in dispatcher.yaml.
 * Run by hand: java standin.OidcIdentityProvider &lt;port&gt; &lt;user&gt; &lt;clientId&gt; &lt;clientSecret&gt;.
 */
public class OidcIdentityProvider extends SignInServer {

    private static final Algorithm KEY = Algorithm.HMAC256(UUID.randomUUID().toString());
    private static final int EXPIRES_IN = 300;
    private static final int REFRESH_EXPIRES_IN = 1800;

    public OidcIdentityProvider(int port, String user, String clientId, String clientSecret) throws IOException {
        super(port, user);
        server.createContext("/.well-known/openid-configuration", exchange -> json(exchange, 200, Map.of(
                "issuer", baseUrl(),
                "authorization_endpoint", baseUrl() + "/authorize",
                "token_endpoint", baseUrl() + "/token",
                "userinfo_endpoint", baseUrl() + "/userinfo")));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", exchange -> {
            Map<String, String> form = form(exchange);
            Map<String, String> request = redeem(form);
            if (request == null || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
                    || !challenge(form.get("code_verifier")).equals(request.get("code_challenge"))) {
                json(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            String sid = UUID.randomUUID().toString();
            String access = token(sid, EXPIRES_IN);
            accessTokens.put(access, account);
            json(exchange, 200, Map.of("access_token", access, "refresh_token", token(sid, REFRESH_EXPIRES_IN),
                    "token_type", "Bearer", "expires_in", EXPIRES_IN, "refresh_expires_in", REFRESH_EXPIRES_IN));
        });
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

    private String token(String sid, int seconds) {
        return JWT.create().withIssuer(baseUrl()).withSubject(account).withClaim("preferred_username", account)
                .withClaim("sid", sid).withExpiresAt(Instant.now().plusSeconds(seconds)).sign(KEY);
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
