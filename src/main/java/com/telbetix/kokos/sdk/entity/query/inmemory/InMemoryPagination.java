/*
 * Pages an already fetched, already sorted entity stream in memory. apply drains the whole input
 * into a list. paginate then keeps the rows after a decoded cursor, or skips an offset, and cuts
 * the page to the limit, taking it from the end of the list for backward paging. Cursor filtering
 * compares each row with the cursor's stored values along the sort keys, which is why the
 * constructor rejects a cursor that comes without sort keys.
 */
package com.telbetix.kokos.sdk.entity.query.inmemory;

import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.query.QueryPaginationInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * InMemory implementation of pagination applied after all DS-side query execution.
 */
public class InMemoryPagination<T extends EntityInterface> implements QueryPaginationInterface<T> {

    private final List<OrderByModel> sortKeys;
    private final PaginationModel pagination;

    public InMemoryPagination(List<OrderByModel> sortKeys, PaginationModel pagination) {
        if (pagination != null && pagination.hasCursor() && (sortKeys == null || sortKeys.isEmpty())) {
            throw new IllegalArgumentException("Cursor pagination needs the sort keys the cursor was encoded from");
        }
        this.sortKeys = sortKeys;
        this.pagination = pagination;
    }

    @Override
    public Iterator<T> apply(Iterator<T> input) {
        // Without a pagination model the input passes through lazily and nothing is buffered.
        if (pagination == null) {
            return input;
        }
        List<T> elements = new ArrayList<>();
        input.forEachRemaining(elements::add);
        return paginate(elements).iterator();
    }

    private List<T> paginate(List<T> elements) {
        List<T> filtered = elements;
        // A cursor takes precedence over an offset; only one of the two applies.
        if (pagination.hasCursor()) {
            Map<String, String> cursorValues = PaginationModel.decode(pagination.getCursor());
            filtered = filtered.stream()
                    .filter(entity -> isAfterCursor(entity, cursorValues))
                    .collect(Collectors.toList());
        } else if (pagination.usesOffset()) {
            // An offset past the end is clamped, so offset 15 on 10 rows gives an empty page
            // instead of an exception.
            int offset = Math.min(pagination.getOffset(), filtered.size());
            filtered = new ArrayList<>(filtered.subList(offset, filtered.size()));
        }

        boolean backward = !pagination.isForward();
        if (backward) {
            // before/endCursor walks the page BEFORE the cursor, end to start
            Collections.reverse(filtered);
        }

        // A null or negative limit keeps every row. Reversing before and after the cut keeps the
        // last rows in their original order: 10 rows with limit 3 going backward give rows 8, 9,
        // 10.
        if (pagination.getLimit() != null && pagination.getLimit() >= 0
                && filtered.size() > pagination.getLimit()) {
            filtered = new ArrayList<>(filtered.subList(0, pagination.getLimit()));
        }

        if (backward) {
            Collections.reverse(filtered);
        }
        return filtered;
    }

    /**
     * Works like a lexicographic comparison. Sort keys missing from the cursor are skipped, and
     * the first key whose value differs from the cursor decides. It decides by checking whether
     * the row is above the cursor against what pagination.isGreaterThan reports for that key's
     * order.
     */
    private boolean isAfterCursor(T entity, Map<String, String> cursorValues) {
        for (OrderByModel sortKey : sortKeys) {
            String cursorValue = cursorValues.get(sortKey.getOav());
            if (cursorValue == null) {
                continue;
            }
            Comparable<Object> entityValue = getComparableOavValue(entity, sortKey.getOav());
            int comparison = compareToCursorValue(entityValue, cursorValue);
            if (comparison != 0) {
                return pagination.isGreaterThan(sortKey.getOrder()) == comparison > 0;
            }
        }
        // Equal to the cursor on every sort key: a forward page starts right after it, a backward
        // page must EXCLUDE it or the equal row comes back twice - once ending the previous page
        // as its endCursor and once starting this one.
        return false;
    }

    @SuppressWarnings("unchecked")
    private int compareToCursorValue(Comparable<Object> entityValue, String cursorValue) {
        // A missing entity value always counts as below the cursor. For numbers the cursor text
        // must parse as a double, or Double.parseDouble throws NumberFormatException. Other values
        // compare by their string form.
        if (entityValue == null) {
            return -1;
        }
        if (entityValue instanceof Number) {
            return Double.compare(((Number) entityValue).doubleValue(), Double.parseDouble(cursorValue));
        }
        return String.valueOf(entityValue).compareTo(cursorValue);
    }

    @SuppressWarnings("unchecked")
    private Comparable<Object> getComparableOavValue(T entity, String oavKey) {
        if (!oavKey.contains(".")) {
            return (Comparable<Object>) entity.getOavValue(oavKey).orElse(null);
        }
        Object resolved = EntityConverterManager.resolveDottedValue(entity, oavKey);
        // Paging by a path that fans out is refused, since one row would have several cursor
        // positions.
        if (resolved instanceof EntityConverterManager.FanOut) {
            throw new IllegalArgumentException("Cannot sort by " + oavKey
                    + ": the path crosses a KL (a list), which has no single value per row");
        }
        return (Comparable<Object>) resolved;
    }
}
