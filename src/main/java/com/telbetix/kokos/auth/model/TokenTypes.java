package com.telbetix.kokos.auth.model;

/**
 * Kinds of token, kept in the TOKEN_TYPE claim; the type decides the token's duration.
 */
public enum TokenTypes {
    /**
     * Only these three kinds exist, and the token's duration is chosen by kind.
     */
    ACCESS_TOKEN, REFRESH_TOKEN, API_KEY
}
