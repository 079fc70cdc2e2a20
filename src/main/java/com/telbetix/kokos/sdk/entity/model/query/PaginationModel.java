package com.telbetix.kokos.sdk.entity.model.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.model.query.enums.PaginationDirection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginationModel {

    public static final String PAGINATION = "PAGINATION";
    public static final String CURSOR = "CURSOR";
    private static final String DIRECTION = "DIRECTION";
    private static final String LIMIT = "LIMIT";
    private static final String OFFSET = "OFFSET";
    private static final String ENTRY_DELIMITER = ";";
    private static final String KEY_VALUE_DELIMITER = "=";

    private String cursor;
    private PaginationDirection direction;
    private Integer limit;
    private Integer offset;

    public PaginationModel() {
        this.direction = PaginationDirection.NEXT;
    }

    public PaginationModel(String cursor, PaginationDirection direction, Integer limit) {
        this(cursor, direction, limit, null);
    }

    public PaginationModel(String cursor, PaginationDirection direction, Integer limit, Integer offset) {
        this.cursor = cursor;
        this.direction = direction == null ? PaginationDirection.NEXT : direction;
        this.limit = limit;
        this.offset = offset;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public PaginationDirection getDirection() {
        return direction;
    }

    public void setDirection(PaginationDirection direction) {
        this.direction = direction == null ? PaginationDirection.NEXT : direction;
    }

    public boolean hasCursor() {
        return cursor != null && !cursor.isBlank();
    }

    public boolean hasOffset() {
        return offset != null && offset > 0;
    }

    /**
     * Offset mode applies only when the offset is positive and there is no cursor. Going backward
     * in that mode is rejected with an exception, not ignored.
     */
    public boolean usesOffset() {
        boolean usesOffset = hasOffset() && !hasCursor();
        if (usesOffset && !isForward()) {
            throw new IllegalArgumentException("Offset pagination does not support PaginationDirection.PREVIOUS without a cursor");
        }
        return usesOffset;
    }

    /**
     * Unlike usesOffset, this also counts a zero offset and never throws.
     */
    public boolean usesOffsetPagination() {
        return offset != null && !hasCursor();
    }

    @JsonIgnore
    public boolean isForward() {
        // A null direction counts as forward. Constructors and setDirection already turn null into
        // NEXT.
        return this.direction == null || this.direction == PaginationDirection.NEXT;
    }

    /**
     * Encodes the given key-value pairs into a cursor string.
     *
     * <p>
     * The pairs are serialized as a single string using:
     * </p>
     * <ul>
     * <li><code>;</code> to separate entries</li>
     * <li><code>=</code> to separate keys and values</li>
     * </ul>
     *
     * <p>
     * Example:
     * </p>
     * <pre>
     * {
     *   "YEAR": 2025,
     *   "MONTH": 6,
     *   "DAY": 24,
     *   "YEAR_MONTH_DAY": "2025-06-24T00:00+02:00[Europe/Rome]"
     * }
     * </pre>
     *
     * becomes
     *
     * <pre>
     * YEAR=2025;MONTH=6;DAY=24;YEAR_MONTH_DAY=2025-06-24T00:00+02:00[Europe/Rome]
     * </pre>
     *
     * <p>
     * The resulting string is then Base64-encoded using the URL-safe Base64 alphabet
     * without padding, making it safe to use directly as an HTTP parameter.
     * The decode method is the inverse of this process
     * </p>
     *
     * @param keyValues the ordered map of values to encode inside the cursor
     * @return the encoded cursor string
     */
    public static String encode(Map<String, Object> keyValues) {
        // Returns null for a null or empty map, while decode returns an empty map for a null
        // cursor.
        if (keyValues == null || keyValues.isEmpty()) {
            return null;
        }
        final StringBuilder raw = new StringBuilder();
        for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
            if (!raw.isEmpty()) {
                raw.append(ENTRY_DELIMITER);
            }
            // Keys and values are not escaped. A ';' or '=' inside a key, or a ';' inside a value,
            // changes what decode gets back. Null values become empty strings.
            raw.append(entry.getKey())
                    .append(KEY_VALUE_DELIMITER)
                    .append(entry.getValue() == null ? "" : entry.getValue());
        }
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(raw.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static PaginationModel parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        final Map<String, String> params = RegexManager.parseKeyValueBetweenBrackets(raw);
        final PaginationModel paginationModel = new PaginationModel();
        paginationModel.setCursor(params.get(CURSOR));
        // A DIRECTION text that is not an enum constant throws IllegalArgumentException.
        paginationModel.setDirection(params.containsKey(DIRECTION) ? PaginationDirection.valueOf(params.get(DIRECTION)) : PaginationDirection.NEXT);
        // The limit defaults to 20 when absent. Text that is not a number throws
        // NumberFormatException.
        paginationModel.setLimit(params.containsKey(LIMIT) ? Integer.parseInt(params.get(LIMIT)) : 20);
        paginationModel.setOffset(params.containsKey(OFFSET) ? Integer.parseInt(params.get(OFFSET)) : null);

        return paginationModel;
    }

    public static String toFunSyntax(PaginationModel m) {
        if (m == null) {
            return "";
        }

        final List<String> expressions = new ArrayList<>();

        // A blank cursor is left out, matching hasCursor.
        if (m.cursor != null && !m.cursor.isBlank()) {
            expressions.add(CURSOR + "(" + m.cursor + ")");
        }
        if (m.limit != null && m.limit > 0) {
            expressions.add(LIMIT + "(" + m.limit + ")");
        }
        if (m.direction != null) {
            expressions.add(DIRECTION + "(" + m.direction.name() + ")");
        }
        // usesOffset can throw here, for a positive offset with PREVIOUS direction and no cursor.
        if (m.usesOffset()) {
            expressions.add(OFFSET + "(" + m.offset + ")");
        }
        // Parts are joined by spaces, for example PAGINATION(CURSOR(x) LIMIT(20) DIRECTION(NEXT)).
        return PAGINATION + "(" + String.join(" ", expressions) + ")";
    }

    /**
     * Decodes a cursor previously produced by {@link #encode(Map)} into its
     * key-value pairs.
     *
     * <p>
     * Example:
     * </p>
     * <pre>
     * cursor = WUVBUj0yMDI1
     * </pre>
     *
     * produces
     *
     * <pre>
     * {
     *   "YEAR": "2025"
     * }
     * </pre>
     *
     * <p>
     * The method is intended to be the inverse of {@link #encode(Map)}.
     * It does not perform any rebuild/decoding of the entity itself;
     * it simply returns the parsed cursor fields in order.
     * </p>
     *
     * @param cursor the encoded cursor string
     * @return the decoded key-value pairs
     */
    public static Map<String, String> decode(String cursor) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (cursor == null || cursor.isBlank()) {
            return values;
        }
        // Cursor text that is not valid URL-safe Base64 makes the decoder throw
        // IllegalArgumentException.
        final String decoded = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
        for (String entry : decoded.split(ENTRY_DELIMITER)) {
            if (entry.isBlank()) {
                continue;
            }
            final int idx = entry.indexOf(KEY_VALUE_DELIMITER);
            if (idx > -1) {
                // Splits only at the first '=', so "K=a=b" gives key K and value "a=b". Entries
                // with no '=' are skipped.
                values.put(entry.substring(0, idx), entry.substring(idx + 1));
            }
        }
        return values;
    }

    /**
     * The caller's list is returned as-is when it is non-empty. Otherwise a new one-entry list
     * sorts ascending on defaultOav.
     */
    public static List<OrderByModel> resolveSortKeys(List<OrderByModel> orderByConditions, String defaultOav) {
        if (orderByConditions != null && !orderByConditions.isEmpty()) {
            return orderByConditions;
        }

        OrderByModel defaultSortKey = new OrderByModel();
        defaultSortKey.setOav(defaultOav);
        defaultSortKey.setOrder(Order.ASC);

        List<OrderByModel> defaults = new java.util.ArrayList<>();
        defaults.add(defaultSortKey);
        return defaults;
    }

    /**
     * Tells whether, for a single column, the records to fetch have key values
     * greater than the cursor's, given the column's sort order.
     *
     * <p>Combines the pagination {@link #getDirection() direction} with the
     * column's {@code columnOrder}: the result is {@code true} when moving forward
     * on an ascending column or backward on a descending one.
     *
     * @param columnOrder the sort order of the column; a {@code null} value is
     *                    treated as {@link Order#ASC}
     * @return {@code true} when a "greater than" comparison applies
     */
    public boolean isGreaterThan(Order columnOrder) {
        // Forward and ascending give true, backward and descending give true, and the two mixed
        // cases give false.
        final boolean ascending = columnOrder == null || columnOrder == Order.ASC;
        return isForward() == ascending;
    }

    public PaginationModel withLimit(Integer limit) {
        return new PaginationModel(this.cursor, this.direction, limit, this.offset);
    }

    public PaginationModel withCursor(String cursor) {
        return new PaginationModel(cursor, this.direction, this.limit, this.offset);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * The builder starts with NEXT. A null direction set here still becomes NEXT in the
     * constructor.
     */
    public static final class Builder {

        private String cursor;
        private PaginationDirection direction = PaginationDirection.NEXT;
        private Integer limit;
        private Integer offset;

        private Builder() {
        }

        public Builder cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }

        public Builder direction(PaginationDirection direction) {
            this.direction = direction;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(Integer offset) {
            this.offset = offset;
            return this;
        }

        public PaginationModel build() {
            return new PaginationModel(this.cursor, this.direction, this.limit, this.offset);
        }
    }

}
