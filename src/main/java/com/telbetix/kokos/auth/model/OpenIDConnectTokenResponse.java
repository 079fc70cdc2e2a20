package com.telbetix.kokos.auth.model;

import java.util.Map;

/**
 * The tokens of a completed OpenID Connect login, with the parameters its login request carried.
 */
public record OpenIDConnectTokenResponse(OpenIDConnectTokenResponseDTO token, Map<String, Object> params) {
}
