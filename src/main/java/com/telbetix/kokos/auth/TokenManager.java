/*
 * Issues and checks session JWTs signed with the authorization token secret. sign picks the
 * lifetime from the TOKEN_TYPE claim, stamps the issue and expiry times, adds each claim as a
 * string and returns the token with the prefix; verify accepts the prefixed or the bare form and
 * returns the decoded token; resolveClaims turns a decoded token back into a string map.
 */
package com.telbetix.kokos.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.auth.exception.TokenVerificationException;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.TokenTypes;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Signs and verifies the dispatcher's JWTs (HMAC-256 with the configured secret). A token is handed
 * out as "Bearer &lt;jwt&gt;"; its duration follows its TOKEN_TYPE claim.
 */
public class TokenManager {

    private static final String BEARER = "Bearer";

    /**
     * A random UUID string, unrelated to any token's contents.
     */
    public String createSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Only a TOKEN_TYPE equal to REFRESH_TOKEN gets the refresh duration. A missing type,
     * ACCESS_TOKEN and API_KEY all get the access duration, so with the defaults a refresh token
     * lasts 240 minutes and any other 30.
     */
    public String sign(Map<String, String> claims) {
        Duration duration = TokenTypes.REFRESH_TOKEN.name().equals(claims.get(Claims.TOKEN_TYPE.name()))
                ? KokosAuthConfiguration.getInstance().getRefreshTokenDuration()
                : KokosAuthConfiguration.getInstance().getAccessTokenDuration();
        Instant now = Instant.now();
        JWTCreator.Builder builder = JWT.create().withIssuedAt(now).withExpiresAt(now.plus(duration));
        claims.forEach(builder::withClaim);
        return BEARER + " " + builder.sign(algorithm());
    }

    public DecodedJWT verify(String token) throws TokenVerificationException {
        try {
            // The prefix is removed and the surrounding spaces trimmed, so "Bearer abc" and "abc"
            // are checked alike. Signature, format and expiry failures all become
            // TokenVerificationException with the library's message.
            return JWT.require(algorithm()).build().verify(token.replace(BEARER, "").trim());
        } catch (JWTVerificationException e) {
            throw new TokenVerificationException(e.getMessage(), e);
        }
    }

    /**
     * The token's own string claims; the registered ones (exp, iat) are left out.
     */
    public Map<String, String> resolveClaims(DecodedJWT jwt) {
        // A value that isn't a JSON string, such as a number or boolean, gives null from asString
        // and is dropped.
        Map<String, String> claims = new HashMap<>();
        for (Map.Entry<String, Claim> claim : jwt.getClaims().entrySet()) {
            if (claim.getValue().asString() != null) {
                claims.put(claim.getKey(), claim.getValue().asString());
            }
        }
        return claims;
    }

    /**
     * Built from configuration on each call, so a secret set later applies to the signing and
     * verification that follow.
     */
    private static Algorithm algorithm() {
        return Algorithm.HMAC256(KokosAuthConfiguration.getInstance().getAuthorizationTokenSecret());
    }
}
