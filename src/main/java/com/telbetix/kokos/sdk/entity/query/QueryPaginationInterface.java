package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;

/**
 * A query stage which slices the browsed entities page by page, for instance the in memory pagination.
 */
public interface QueryPaginationInterface<T extends EntityInterface> extends QueryOperation<T> {
}
