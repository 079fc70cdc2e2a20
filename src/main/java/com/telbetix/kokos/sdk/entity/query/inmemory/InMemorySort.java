/*
 * Sorts an entity stream in memory by a list of sort keys. apply buffers the whole input, sorts it
 * with a comparator chained key by key, and returns an iterator over the sorted list. With no sort
 * keys the input is returned untouched and unbuffered.
 */
package com.telbetix.kokos.sdk.entity.query.inmemory;

import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.query.QuerySortInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * InMemory implementation of sorting applied after DS-side query execution.
 */
public class InMemorySort<T extends EntityInterface> implements QuerySortInterface<T> {
    private final List<OrderByModel> sortKeys;

    public InMemorySort(List<OrderByModel> sortKeys) {
        this.sortKeys = sortKeys;
    }

    @Override
    public Iterator<T> apply(Iterator<T> input) {
        if (sortKeys == null || sortKeys.isEmpty()) {
            return input;
        }

        List<T> sorted = new ArrayList<>();
        input.forEachRemaining(sorted::add);
        // List.sort is stable, so rows equal on every key keep their input order.
        sorted.sort(comparator());
        return sorted.iterator();
    }

    private Comparator<T> comparator() {
        // Nullable OAV values are placed first in ascending order and last in descending order.
        Comparator<T> comparator = null;
        for (OrderByModel orderBy : sortKeys) {
            // Values use natural order, so the non-null values of one key must be mutually
            // comparable or the sort throws ClassCastException.
            Comparator<T> current = Comparator.comparing(
                    entity -> getComparableOavValue(entity, orderBy.getOav()),
                    Comparator.nullsFirst(Comparator.naturalOrder())
            );
            // Reversing the whole comparator also moves nulls from first to last.
            if (orderBy.getOrder() == Order.DESC) {
                current = current.reversed();
            }

            // Earlier keys take priority; a later key only breaks ties left by all keys before it.
            comparator = comparator == null ? current : comparator.thenComparing(current);
        }
        return comparator;
    }

    @SuppressWarnings("unchecked")
    private Comparable<Object> getComparableOavValue(T entity, String oavKey) {
        // Plain names read the OAV directly; dotted paths resolve through the entity converter and
        // must give a single value.
        if (!oavKey.contains(".")) {
            return (Comparable<Object>) entity.getOavValue(oavKey).orElse(null);
        }
        Object resolved = EntityConverterManager.resolveDottedValue(entity, oavKey);
        if (resolved instanceof EntityConverterManager.FanOut) {
            throw new IllegalArgumentException("Cannot sort by " + oavKey
                    + ": the path crosses a KL (a list), which has no single value per row");
        }
        return (Comparable<Object>) resolved;
    }
}
