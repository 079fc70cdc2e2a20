package com.telbetix.kokos.entities.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Snapshot of the pagination state encoded into a cursor token.
 * Carries the sort parameters at the time the cursor was issued so they can be
 * replayed on the next page.
 *
 * @param sortOav       name of the OAV used for ordering
 * @param sortDirection sort direction: {@code "ASC"} or {@code "DESC"}
 * @param sortOavValue  stringified value of the sort OAV at the page boundary; may be {@code null}
 * @param entityIdValue stringified entity ID — stable tie-breaker
 */
public record CursorPayload(
        String sortOav,
        String sortDirection,
        String sortOavValue,
        String entityIdValue
) {
    /**
     * Unknown JSON properties are ignored, so extra fields in a token do not make it fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final String ERROR_PREFIX = "Pagination error: invalid cursor - ";

    // Validates the required fields, both for callers and for deserialization
    public CursorPayload {
        // The compact constructor runs for Jackson deserialization too, so a decoded token with a
        // missing field fails here. decode then rethrows this error unchanged.
        if (sortOav == null || sortOav.isBlank()) {
            throw new RuntimeException(ERROR_PREFIX + "missing required field 'sortOav'");
        }
        if (sortDirection == null || sortDirection.isBlank()) {
            throw new RuntimeException(ERROR_PREFIX + "missing required field 'sortDirection'");
        }
        // sortOavValue is deliberately not checked, because a null sort value is a valid boundary.
        if (entityIdValue == null || entityIdValue.isBlank()) {
            throw new RuntimeException(ERROR_PREFIX + "missing required field 'entityIdValue'");
        }
    }

    /**
     * Serializes this payload to Base64URL (no padding) for use as a cursor token.
     */
    public static String encode(CursorPayload payload) {
        try {
            // URL-safe Base64 without padding keeps the token free of '+', '/' and '=', so it can
            // go in a query string without escaping.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MAPPER.writeValueAsString(payload).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Pagination error: encode failed - " + e.getMessage(), e);
        }
    }

    /**
     * Deserializes a cursor token back into a {@link CursorPayload}.
     * Returns {@code null} if {@code cursor} is {@code null} or blank.
     *
     * @throws RuntimeException producing a clean error message if the token is not valid Base64,
     *                          not valid JSON, or missing a required field
     */
    public static CursorPayload decode(String cursor) {
        if (cursor == null || cursor.isBlank()) return null;
        byte[] bytes;
        try {
            // This decoder accepts input with or without padding, so tokens from encode
            // round-trip.
            bytes = Base64.getUrlDecoder().decode(cursor);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(ERROR_PREFIX + "not valid Base64URL", e);
        }
        String json = new String(bytes, StandardCharsets.UTF_8);
        try {
            return MAPPER.readValue(json, CursorPayload.class);
        } catch (ValueInstantiationException e) {
            // Jackson wraps exceptions thrown by the constructor; the original message is surfaced
            // instead of a generic JSON error.
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(ERROR_PREFIX + "not valid JSON", e);
        } catch (MismatchedInputException e) {
            // The path's first element names the offending field; an empty path gives "unknown".
            String field = e.getPath().isEmpty() ? "unknown" : ((JsonMappingException.Reference) e.getPath().get(0)).getFieldName();
            throw new RuntimeException(ERROR_PREFIX + "missing required field '" + field + "'", e);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(ERROR_PREFIX + "not valid JSON", e);
        }
    }

}
