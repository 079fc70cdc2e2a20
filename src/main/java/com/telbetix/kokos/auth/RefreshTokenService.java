package com.telbetix.kokos.auth;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.telbetix.kokos.auth.exception.TokenVerificationException;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.auth.model.TokenTypes;
import com.telbetix.kokos.sdk.log.LoggerManager;

import java.util.Map;

/**
 * Service class responsible for handling refresh token logic within a JWT-based authentication flow.
 *
 * <p>This service verifies the provided refresh token and, if valid, generates a new access token
 * using claims extracted from the refresh token payload.</p>
 *
 */
public class RefreshTokenService {

    /**
     * Generates a new access token based on the provided refresh token.
     *
     * <p>This method performs the following steps:</p>
     * <ol>
     *   <li>Resets the MDC arguments to empty values.</li>
     *   <li>Strips out the "Bearer" prefix (if present) from the incoming token string.</li>
     *   <li>Verifies the token using {@link TokenManager}.</li>
     *   <li>Extracts the claims from the refresh token.</li>
     *   <li>Sets the token type claim to {@code ACCESS_TOKEN}.</li>
     *   <li>Signs and returns a new JWT access token using the same claims.</li>
     * </ol>
     *
     * @param refreshToken the refresh token (with or without the "Bearer" prefix)
     * @return a newly generated JWT access token as a {@link String}
     * @throws TokenVerificationException if the token is invalid or cannot be verified
     */
    public String getNewAccessToken(String refreshToken) throws TokenVerificationException {
        LoggerManager.setMDCArgument("", "", "", "");
        // String.replace strips every occurrence of "Bearer", not only a leading one, and trim
        // removes surrounding whitespace. A null argument throws NullPointerException before any
        // verification.
        final String token = refreshToken.replace("Bearer", "").trim();
        final TokenManager tokenManager = new TokenManager();
        // Claims are read only after this call returns, so an unverified token never reaches
        // signing.
        final DecodedJWT decodedJWT = tokenManager.verify(token);
        Map<String, String> claims = tokenManager.resolveClaims(decodedJWT);
        // Overwrites the refresh token's type claim; this must run before sign so the new token
        // carries the access type.
        claims.put(Claims.TOKEN_TYPE.name(), TokenTypes.ACCESS_TOKEN.name());

        return tokenManager.sign(claims);
    }

}
