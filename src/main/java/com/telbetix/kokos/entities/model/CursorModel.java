package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.converter.EntityConverterManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Carries the resolved cursor state derived from a decoded {@link CursorPayload}.
 * All OAV values are parsed from their wire string to typed Java objects via
 * {@link EntityConverterManager}.
 *
 * <p>Also holds the static helpers that derive sort state and pagination cursors from
 * request DTOs or result entities.
 *
 * @param sortOav      name of the OAV to sort by for cursor pagination
 * @param sortDirection sort direction (ASC or DESC)
 * @param sortOavValue  typed value of the sort OAV for the cursor boundary comparison
 * @param entityIdValue typed value of the entity ID for the cursor boundary tie-breaker
 */
public record CursorModel(String sortOav, OrderByModel.Order sortDirection, Object sortOavValue, Object entityIdValue) {

    /**
     * Parses a {@link CursorPayload} into a typed {@link CursorModel} using the entity schema
     * to resolve the OAV value types. Returns null when {@code payload} is null.
     */
    public static CursorModel fromPayload(EntityDefinition definition, EntitySliceDefinition entitySlice, CursorPayload payload) throws Exception {
        // A null payload means no cursor was sent, so the caller starts from the first page rather
        // than failing.
        if (payload == null) return null;
        OavDefinition sortOavDefinition = entitySlice.getOavs().get(payload.sortOav());
        if (sortOavDefinition == null)
            throw new RuntimeException("Pagination error: unknown sort OAV '%s' on entity %s%s"
                    .formatted(payload.sortOav(), definition.getType(), definition.getParameter()));
        // The ID OAV is looked up without a null check, unlike the sort OAV just above.
        OavDefinition idOavDefinition = entitySlice.getOavs().get(definition.getIdOav());
        // A null sort value is kept as null, because encodeEndCursor writes null when the boundary
        // entity had no value for the sort OAV.
        Object sortOavValue = payload.sortOavValue() == null
                ? null
                : EntityConverterManager.stringToValue(sortOavDefinition, payload.sortOavValue());
        Object entityIdValue = EntityConverterManager.stringToValue(idOavDefinition, payload.entityIdValue());
        // valueOf is case-sensitive and throws IllegalArgumentException for anything but "ASC" or
        // "DESC", the exact names encodeEndCursor writes.
        return new CursorModel(payload.sortOav(), OrderByModel.Order.valueOf(payload.sortDirection()), sortOavValue, entityIdValue);
    }

    /**
     * Derives the effective sort list for cursor pagination.
     *
     * <p>Priority:
     * <ol>
     *   <li>From a continuing cursor — sort by the cursor's sort OAV + entity ID tie-breaker.</li>
     *   <li>From a raw orderBy param — append the entity ID as a tie-breaker with the same direction.</li>
     *   <li>Default — sort by the entity ID ASC.</li>
     * </ol>
     *
     * @throws RuntimeException if more than one sort field besides the entity ID is requested
     */
    public static List<OrderByModel> buildCursorSort(EntityDefinition definition, CursorModel fromCursor, List<RawOrderByModel> rawOrderBy) throws Exception {
        List<OrderByModel> requested;
        if (fromCursor != null) {
            // A continuing cursor overrides any orderBy on the request, so the sort stays the same
            // across pages.
            requested = List.of(new OrderByModel(fromCursor.sortOav(), fromCursor.sortDirection()));
        } else if (rawOrderBy != null) {
            requested = OrderByModel.fromRawOrderBy(definition, rawOrderBy);
        } else {
            requested = null;
        }

        String entityIdOav = definition.getIdOav();
        // An empty parsed orderBy is treated like no orderBy at all.
        if (requested == null || requested.isEmpty()) {
            return List.of(new OrderByModel(entityIdOav, OrderByModel.Order.ASC));
        }

        // The entity ID is dropped here because it is always re-added as the tie-breaker, so "ID
        // DESC" alone does not count as a user field.
        List<OrderByModel> userFields = requested.stream()
                .filter(orderByModel -> !entityIdOav.equals(orderByModel.getOav()))
                .toList();

        if (userFields.size() > 1) {
            throw new RuntimeException("Pagination error: multi-field sort not supported for cursor pagination");
        }

        // Only entity ID fields were requested, so they are returned as given; an "ID DESC"
        // request keeps its direction.
        if (userFields.isEmpty()) {
            return List.copyOf(requested);
        }

        OrderByModel userSort = userFields.get(0);
        // The tie-breaker takes the user's direction. For example, "price DESC" becomes [price
        // DESC, id DESC], so the boundary comparison moves in one direction.
        return List.of(userSort, new OrderByModel(entityIdOav, userSort.getOrder()));
    }

    /**
     * Serializes the last entity in a result set to a Base64URL-encoded end cursor token.
     *
     * @param lastEntity          last entity in the result set
     * @param lastReturnedNullOavs OAVs that were null in that entity
     * @param sort                the full sort list for this query
     * @return Base64URL-encoded cursor token
     */
    public static String encodeEndCursor(Entity lastEntity, Set<String> lastReturnedNullOavs, List<OrderByModel> sort) {
        if (sort == null || sort.isEmpty()) {
            throw new RuntimeException("Pagination error: cannot encode cursor - empty cursor sort");
        }
        OrderByModel primary = sort.get(0);
        String sortOav = primary.getOav();
        // The sort value is taken as null when the iterator reported the OAV as null, even if the
        // entity holds an OAV object for it.
        String sortValue = lastReturnedNullOavs.contains(sortOav)
                ? null
                : Optional.ofNullable(lastEntity.getOavs().get(sortOav))
                .map(oav -> oav.getValue().toString())
                .orElse(null);
        // Only the primary sort field is stored; the entity code stands in for the tie-breaker
        // value.
        CursorPayload payload = new CursorPayload(sortOav, primary.getOrder().name(), sortValue, lastEntity.getCode());
        return CursorPayload.encode(payload);
    }
}
