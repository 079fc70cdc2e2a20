/*
 * Filters an entity stream in memory against a list of filter models, lazily. apply wraps the
 * input in a FilteringIterator. That iterator pulls entities one at a time and keeps those for
 * which the static matches folds every filter's result to true. Each filter reads the entity's OAV
 * value, either directly or by dotted path, and compares it as a string or a number depending on
 * its operator. With no filters the input iterator is returned unchanged.
 */
package com.telbetix.kokos.sdk.entity.query.inmemory;

import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.query.QueryFilterInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * InMemory implementation of filtering applied after DS-side query execution.
 */
public class InMemoryFilter<T extends EntityInterface> implements QueryFilterInterface<T> {
    /**
     * Null or empty means every entity passes, both in apply and in matches.
     */
    private final List<FilterModel> filters;

    public InMemoryFilter(List<FilterModel> filters) {
        this.filters = filters;
    }

    @Override
    public Iterator<T> apply(Iterator<T> input) {
        if (filters == null || filters.isEmpty()) {
            return input;
        }

        return new FilteringIterator<>(input, filters);
    }

    /**
     * Folds the filters strictly left to right with no precedence. The first filter sets the
     * result, and each later one joins with OR if its own logical operator is OR, otherwise with
     * AND, so the first filter's operator is never read. Example: a, then OR b, then AND c gives
     * (a || b) && c; with a=true, b=false, c=false that is false.
     */
    public static <E extends EntityInterface> boolean matches(E entity, List<FilterModel> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }

        Boolean result = null;
        for (FilterModel filter : filters) {
            boolean current = matches(entity, filter);
            if (result == null) {
                result = current;
            } else if (filter.getLogicalOperator() == LogicalOperator.OR) {
                result = result || current;
            } else {
                result = result && current;
            }
        }
        return result;
    }

    private static <E extends EntityInterface> boolean matches(E entity, FilterModel filter) {
        String oav = filter.getOav();
        // A name without a dot is read straight from the entity; a missing value becomes null and
        // is then judged by the operator's null rules.
        if (!oav.contains(".")) {
            return matchesValue(entity.getOavValue(oav).orElse(null), filter);
        }

        // Dotted path: the value is the row-side traversal, which may cross KLs — any one of them
        // may satisfy the predicate (fan-out), which is exactly "a row has a key whose level is X".
        Object resolved = EntityConverterManager.resolveDottedValue(entity, oav);
        // An empty fan-out matches nothing for every operator, including notEquals and outOfList,
        // since anyMatch over no values is false.
        if (resolved instanceof EntityConverterManager.FanOut fanOut) {
            return fanOut.values().stream().anyMatch(value -> matchesValue(value, filter));
        }
        return matchesValue(resolved, filter);
    }

    private static boolean matchesValue(Object oavValue, FilterModel filter) {
        Object filterValue = filter.getValue();
        Operator operator = filter.getOperator();

        // Equality and list tests compare String.valueOf forms, so the number 5 equals the string
        // "5". The ordering operators go through compare. The text operators treat a null entity
        // value as not containing, starting or ending with anything, so notContains is true for
        // it.
        return switch (operator) {
            case equals -> Objects.equals(toComparableString(oavValue), toComparableString(filterValue));
            case notEquals -> !Objects.equals(toComparableString(oavValue), toComparableString(filterValue));
            case greaterThan -> compare(oavValue, filterValue) > 0;
            case greaterOrEquals -> compare(oavValue, filterValue) >= 0;
            case lessThan -> compare(oavValue, filterValue) < 0;
            case lessOrEquals -> compare(oavValue, filterValue) <= 0;
            case inlist -> toValueCollection(filterValue).contains(toComparableString(oavValue));
            case outOfList -> !toValueCollection(filterValue).contains(toComparableString(oavValue));
            case contains -> oavValue != null && toComparableString(oavValue).contains(toComparableString(filterValue));
            case notContains ->
                    oavValue == null || !toComparableString(oavValue).contains(toComparableString(filterValue));
            case startsWith -> oavValue != null && toComparableString(oavValue).startsWith(toComparableString(filterValue));
            case endsWith -> oavValue != null && toComparableString(oavValue).endsWith(toComparableString(filterValue));
        };
    }

    /**
     * Nulls rank below every value and equal each other. Both sides are parsed as doubles when
     * possible, so "10" is above "9". If either side fails to parse, both are compared as strings,
     * where "10" is below "9".
     */
    private static int compare(Object oavValue, Object filterValue) {
        if (oavValue == null && filterValue == null) {
            return 0;
        }
        if (oavValue == null) {
            return -1;
        }
        if (filterValue == null) {
            return 1;
        }

        try {
            double left = Double.parseDouble(toComparableString(oavValue));
            double right = Double.parseDouble(toComparableString(filterValue));
            return Double.compare(left, right);
        } catch (NumberFormatException e) {
            return toComparableString(oavValue).compareTo(toComparableString(filterValue));
        }
    }

    /**
     * Null stays null, so Objects.equals treats two missing values as equal and a missing value as
     * unequal to any present one.
     */
    private static String toComparableString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A collection filter value is stringified element by element. A string is split on semicolons
     * if it contains any, otherwise on commas, without trimming: "a;b,c" gives ["a", "b,c"] and
     * "a, b" gives ["a", " b"]. A null filter value gives an empty list, so inlist fails and
     * outOfList passes.
     */
    private static Collection<String> toValueCollection(Object filterValue) {
        if (filterValue instanceof Collection<?> values) {
            return values.stream()
                    .map(InMemoryFilter::toComparableString)
                    .collect(Collectors.toList());
        }

        String comparableFilterValue = toComparableString(filterValue);
        if (comparableFilterValue == null) {
            return Collections.emptyList();
        }

        String[] values = comparableFilterValue.contains(";") ? comparableFilterValue.split(";") : comparableFilterValue.split(",");
        return Arrays.asList(values);
    }

    /**
     * Lazy wrapper that skips non-matching entities. hasNext advances the input until one match is
     * cached in lookahead, so repeated hasNext calls read nothing more. next hands out the cached
     * entity and clears the cache.
     */
    private static final class FilteringIterator<T extends EntityInterface> implements Iterator<T> {
        private final Iterator<T> input;
        private final List<FilterModel> filters;
        private T lookahead;
        private boolean hasLookahead;

        private FilteringIterator(Iterator<T> input, List<FilterModel> filters) {
            this.input = input;
            this.filters = filters;
        }

        @Override
        public boolean hasNext() {
            // Loops past any number of rejected entities, so a single call may read far ahead in
            // the input.
            while (!hasLookahead && input.hasNext()) {
                T candidate = input.next();
                if (InMemoryFilter.matches(candidate, filters)) {
                    lookahead = candidate;
                    hasLookahead = true;
                }
            }
            return hasLookahead;
        }

        @Override
        public T next() {
            // Calling hasNext here fills the lookahead when next is called without a prior
            // hasNext.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            T next = lookahead;
            lookahead = null;
            hasLookahead = false;
            return next;
        }
    }
}
