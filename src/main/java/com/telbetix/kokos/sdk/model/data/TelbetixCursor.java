package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Class container of cursor information
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixCursor {

    /**
     * The token
     */
    @JsonProperty("token")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private String token;

    /**
     * Both fields are always serialized, so a null token and a false hasNext still appear in the
     * JSON.
     */
    @JsonProperty("hasNext")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private boolean hasNext;

    /**
     * Instantiates a new Telbetix cursor.
     */
    public TelbetixCursor() {

    }

    /**
     * Instantiates a new Telbetix cursor.
     *
     * @param token   the token
     * @param hasNext the has next
     */
    public TelbetixCursor(String token, boolean hasNext) {
        // Goes through the setter so constructor tokens are normalized the same way.
        setToken(token);
        setHasNext(hasNext);
    }

    /**
     * Gets token.
     *
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets token.
     *
     * @param token the token
     */
    public void setToken(String token) {
        // Null, empty or whitespace-only tokens are stored as null, and others are stripped. For
        // example "  ab1 " becomes "ab1" and "   " becomes null.
        String stripped = Objects.requireNonNullElse(token, "").strip();
        this.token = stripped.isEmpty() ? null : stripped;
    }

    /**
     * Is has next boolean.
     *
     * @return the boolean
     */
    public boolean isHasNext() {
        return hasNext;
    }

    /**
     * Sets has next.
     *
     * @param hasNext the has next
     */
    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

}
