package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;

/**
 * A query stage which orders the browsed entities, for instance the in memory sorting.
 */
public interface QuerySortInterface<T extends EntityInterface> extends QueryOperation<T> {
}
