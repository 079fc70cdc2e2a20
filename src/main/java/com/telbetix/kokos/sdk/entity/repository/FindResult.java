/*
 * Pairs the rows of a find with optional metadata, delegating iteration to the wrapped Iterable on
 * each call.
 */
package com.telbetix.kokos.sdk.entity.repository;

import java.util.Iterator;

/**
 * Lazy result returned by repository find operations.
 */
public class FindResult<T> implements Iterable<T> {

    private final Iterable<T> rows;
    private final FindMetadata metadata;

    public FindResult(Iterable<T> rows, FindMetadata metadata) {
        this.rows = rows;
        this.metadata = metadata;
    }

    /**
     * The iterator forms return that same iterator on every iterator() call, so such a result can
     * be walked only once. The Iterable forms allow repeated walks if the Iterable does.
     */
    public static <T> FindResult<T> of(Iterator<T> iterator) {
        return new FindResult<>(() -> iterator, null);
    }

    public static <T> FindResult<T> of(Iterator<T> iterator, FindMetadata metadata) {
        return new FindResult<>(() -> iterator, metadata);
    }

    public static <T> FindResult<T> of(Iterable<T> rows) {
        return new FindResult<>(rows, null);
    }

    public static <T> FindResult<T> of(Iterable<T> rows, FindMetadata metadata) {
        return new FindResult<>(rows, metadata);
    }

    /**
     * Null when the result was built without metadata.
     */
    public FindMetadata getMetadata() {
        return metadata;
    }

    @Override
    public Iterator<T> iterator() {
        return rows.iterator();
    }
}
