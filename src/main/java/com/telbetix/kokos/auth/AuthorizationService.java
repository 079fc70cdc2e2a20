package com.telbetix.kokos.auth;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.auth.model.Claims;
import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.Map;

public class AuthorizationService {


    /**
     * Validate the API Key and create the connected User
     * @param apiKey API Key submitted
     * @return KokosUser associated with the API Key
     * @throws Exception Thrown when the API Key is not valid
     */
    public KokosUser authorizeAPIKey(String apiKey) throws Exception {

        // Null and blank keys are rejected before any verification is attempted.
        if (apiKey == null || apiKey.isBlank()){
            throw new Exception("Authorization token not found");
        }

        Map<String, String> claims = new TelbetixAuthManager().verifyApiKey(apiKey);

        KokosUser user = mapClaimsToKokosUser(claims);

        // A fixed -1 is stored instead of an epoch time, unlike JWT users, whose expiry comes from
        // the token.
        user.setExpiresAt(-1L);

        return user;
    }

    /**
     * Validate the JWT and create the connected User
     * @param jwt JWT submitted
     * @return KokosUser associated with the JWT
     * @throws Exception Thrown when the JWT is not valid or is expired
     */
    public KokosUser authorizeJWT(String jwt) throws Exception {

        if (jwt == null || jwt.isBlank()){
            throw new Exception("Authorization token not found");
        }

        TokenManager tokenManager = new TokenManager();

        DecodedJWT decodedJwt = tokenManager.verify(jwt);

        Map<String, String> claims = tokenManager.resolveClaims(decodedJwt);

        KokosUser user = mapClaimsToKokosUser(claims);

        // Epoch milliseconds, taken from the token's expiry claim.
        user.setExpiresAt(decodedJwt.getExpiresAt().getTime());

        return user;
    }

    /**
     * Claims that are absent become null fields. PROPERTIES must be a JSON object; if it is
     * absent, "{}" gives an empty map. Malformed JSON throws JsonProcessingException.
     */
    private KokosUser mapClaimsToKokosUser(Map<String, String> claims) throws JsonProcessingException {
        KokosUser user = new KokosUser();

        user.setSessionId(claims.get(Claims.SESSION_ID.name()));
        user.setUsername(claims.get(Claims.USERNAME.name()));
        user.setApp(claims.get(Claims.APP.name()));
        user.setDevice(claims.get(Claims.DEVICE.name()));
        user.setProperties(new ObjectMapper().readValue(claims.getOrDefault(Claims.PROPERTIES.name(), "{}"), new TypeReference<Map<String, String>>() {}));

        return user;
    }
}
