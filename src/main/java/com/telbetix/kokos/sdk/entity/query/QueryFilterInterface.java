package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;

/**
 * A query stage which reduces the entities browsed, for instance the in memory filtering.
 */
public interface QueryFilterInterface<T extends EntityInterface> extends QueryOperation<T> {
}
