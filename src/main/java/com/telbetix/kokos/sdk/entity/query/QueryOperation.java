package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;

import java.util.Iterator;

/**
 * A single step of query execution: a function which transforms an iterator of entities,
 * for instance a filtering, a sorting or a pagination.
 * <p>
 * Operations are chained by the {@link QueryEngine}: each one consumes the iterator produced
 * by the previous one and exposes a new one.
 */
public interface QueryOperation<T extends EntityInterface> {

    /**
     * May return a lazy iterator; the input is consumed only when the result is traversed.
     */
    Iterator<T> apply(Iterator<T> input);
}
