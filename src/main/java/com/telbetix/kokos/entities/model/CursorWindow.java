package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.EntityIterator;

import java.util.List;

/**
 * Result of one cursor-paginated query pass.
 * Bundles the {@link EntityIterator} with the sort metadata
 * needed to serialize the pagination state into an end-cursor token.
 *
 * <p>The iterator exposes
 * {@link EntityIterator#getLastReturnedNullOavs()} so the end cursor reflects
 * the null OAVs of the last returned entity.
 *
 * @param entityIterator iterator over the slice entities
 * @param cursorSort     resolved sort list used for this query
 */
public record CursorWindow(
        EntityIterator entityIterator,
        List<OrderByModel> cursorSort
) {
    /**
     * Serializes the end cursor from the supplied last page member.
     * {@code null} OAVs are read from {@link EntityIterator#getLastReturnedNullOavs()}.
     */
    public String encodeEndToken(Entity lastPageEntity) {
        // The null OAVs come from the iterator's last returned entity, so lastPageEntity should be
        // that same entity.
        return CursorModel.encodeEndCursor(lastPageEntity, entityIterator.getLastReturnedNullOavs(), cursorSort);
    }
}
