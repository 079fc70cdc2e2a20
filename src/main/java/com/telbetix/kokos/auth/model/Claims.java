package com.telbetix.kokos.auth.model;

/**
 * Names of the claims a dispatcher token or API key carries.
 */
public enum Claims {
    /**
     * Constant names are used as the claim keys, so renaming one changes the keys in every token
     * and API key.
     */
    SESSION_ID, USERNAME, APP, DEVICE, PROPERTIES, TOKEN_TYPE
}
