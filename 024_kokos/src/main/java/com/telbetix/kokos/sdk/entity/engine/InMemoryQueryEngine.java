package com.telbetix.kokos.sdk.entity.engine;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Executes OAV filters and sorting in memory.
 *
 * @param <T> entity type
 */
public class InMemoryQueryEngine<T extends EntityInterface> {

    /**
     * Applies filters/sorting in memory if not supported natively.
     * @param elements  list of elements to process if some feature is not natively implemented by the repository
     * @param context   context containing filters to apply if some feature is not natively implemented by the repository
     * @param capabilities  capabilities natively supported by the repository
     * @return  processed iterable
     */
    public Iterable<T> process(
            Iterable<T> elements,
            EntityRepositoryContext context,
            Set<EntityRepositoryCapability> capabilities) {

        // A null context or null filter list disables in-memory filtering; a null capability set
        // means nothing is native.
        List<FilterModel> filters = context == null ? null : context.getFilters();
        final boolean applyFiltering = filters != null
                && !filters.isEmpty()
                && (capabilities == null
                || !capabilities.contains(EntityRepositoryCapability.FILTERING));

        // Sorting is decided apart from filtering, so a repository may filter natively and still
        // be sorted here, or the other way round.
        List<OrderByModel> orderByConditions = context == null ? null : context.getOrderByConditions();
        final boolean applySorting = orderByConditions != null
                && !orderByConditions.isEmpty()
                && (capabilities == null
                || !capabilities.contains(EntityRepositoryCapability.SORTING));

        // With nothing to do, the input iterable is returned as is, not copied into a list.
        if (!applyFiltering && !applySorting) {
            return elements;
        }

        // Copied into a fresh list so sorting never touches the caller's collection and any
        // Iterable can be handled.
        List<T> result = new ArrayList<>();
        elements.forEach(result::add);

        // Filtering runs before sorting so only the surviving elements are sorted.
        if (applyFiltering) {
            result = applyFilters(result, filters);
        }
        if (applySorting) {
            result.sort(buildComparator(orderByConditions));
        }
        return result;
    }

    /**
     * Filters list.
     * @param elements  list of elements
     * @param filters   filters to apply
     * @return  filtered elements
     */
    private List<T> applyFilters(List<T> elements, List<FilterModel> filters) {
        return elements.stream()
                .filter(entity -> matchesAllFilters(entity, filters))
                .collect(Collectors.toList());
    }

    /**
     * Tells if an entity matches all the conditions.<br><br>
     * Generic logic is to cumulate conditions ANDs and ORs before the operator.<br>
     * - X and Y: match if X and Y are true.<br>
     * - X and Y and Z: match if X and Y and Z are true.<br>
     * - X and Y or Z: match if (X and Y) or Z are true.<br>
     * - X or Y and Z: match if (X or Y) and Z are true.<br>
     * - X or Y: match if X or Y are true.<br>
     * - X or Y and Z and W or U: match if (X or Y and Z and W) or U are true.<br>
     * @param entity    entity
     * @param filters   filters to apply
     * @return  true if match all conditions
     */
    private boolean matchesAllFilters(T entity, List<FilterModel> filters) {
        // Null marks that no filter has been seen yet; the first filter's result is taken as is,
        // whatever its logical operator.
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
        // An empty filter list leaves the result null and matches nothing.
        return result != null && result;
    }

    /**
     * Tells if an entity matches the condition.
     * @param entity    entity
     * @param filter    condition to apply
     * @return  true if match the condition
     */
    private boolean matches(T entity, FilterModel filter) {
        // A missing OAV and a null value both become null, so both are handled the same by every
        // operator.
        Object oavValue = entity.getOavValue(filter.getOav()).orElse(null);
        Object filterValue = filter.getValue();
        Operator operator = filter.getOperator();

        return switch (operator) {
            // Equality is on String.valueOf, so the integer 1 equals the string "1", but 1 and 1.0
            // differ.
            case equals -> Objects.equals(toComparableString(oavValue), toComparableString(filterValue));
            case notEquals -> !Objects.equals(toComparableString(oavValue), toComparableString(filterValue));
            case greaterThan -> compare(oavValue, filterValue) > 0;
            case greaterOrEquals -> compare(oavValue, filterValue) >= 0;
            case lessThan -> compare(oavValue, filterValue) < 0;
            case lessOrEquals -> compare(oavValue, filterValue) <= 0;
            // A scalar filter value acts as a one-element list, so inlist with "A" behaves like
            // equals "A".
            case inlist -> toValueCollection(filterValue).contains(toComparableString(oavValue));
            case outOfList -> !toValueCollection(filterValue).contains(toComparableString(oavValue));
            // A null entity value never contains, starts with or ends with anything, and always
            // satisfies notContains.
            case contains -> oavValue != null && toComparableString(oavValue).contains(toComparableString(filterValue));
            case notContains -> oavValue == null || !toComparableString(oavValue).contains(toComparableString(filterValue));
            case startsWith -> oavValue != null && toComparableString(oavValue).startsWith(toComparableString(filterValue));
            case endsWith -> oavValue != null && toComparableString(oavValue).endsWith(toComparableString(filterValue));
        };
    }

    /**
     * Compares two values.
     * @param oavValue  OAV value
     * @param filterValue   filter value
     * @return  a negative value if oavValue < filterValue,
     *          0 if oavValue = filterValue,
     *          a positive value if oavValue > filterValue
     */
    private int compare(Object oavValue, Object filterValue) {
        // NullsFirst Logic for nulls
        if (oavValue == null && filterValue == null) return 0;
        // Null sorts before any value, so lessThan matches an entity without the OAV whenever the
        // filter value is set.
        if (oavValue == null) return -1;
        if (filterValue == null) return 1;

        // Numeric Comparison Priority
        try {
            // Both sides must parse as numbers for a numeric compare: "10" > "9" numerically,
            // while "10" against "abc" falls back to text order, where "10" < "9".
            double n1 = Double.parseDouble(toComparableString(oavValue));
            double n2 = Double.parseDouble(toComparableString(filterValue));
            return Double.compare(n1, n2);
        } catch (NumberFormatException e) {
            // Not numeric: falls back to string comparison
            return toComparableString(oavValue).compareTo(toComparableString(filterValue));
        }
    }

    /**
     * Converts to a string to be easily compared.
     * @param value value to be converted
     * @return  value as string
     */
    private String toComparableString(Object value) {
        // Null stays null rather than becoming "null", so it equals only another null.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Converts to a collection of strings to be easily compared in the in-list condition.
     * @param filterValue   list of values
     * @return  list of string to be used in-list condition
     */
    @SuppressWarnings("unchecked")
    private Collection<String> toValueCollection(Object filterValue) {
        if (filterValue instanceof Collection<?>) {
            return ((Collection<Object>) filterValue).stream()
                    .map(this::toComparableString)
                    .collect(Collectors.toList());
        }
        // List.of rejects null elements, so a null scalar filter value makes inlist and outOfList
        // throw NullPointerException.
        return List.of(toComparableString(filterValue));
    }

    /**
     * Builds the comparator used to apply the list of sorting conditions.
     * @param orderByConditions list of sorting conditions
     * @return  comparator
     */
    @SuppressWarnings("unchecked")
    private Comparator<T> buildComparator(List<OrderByModel> orderByConditions) {
        Comparator<T> comparator = null;
        for (OrderByModel orderBy : orderByConditions) {
            // Values use their natural order with nulls first; an OAV whose value is not
            // Comparable, or values of mixed types, make the sort throw ClassCastException.
            Comparator<T> current = Comparator.comparing(
                    entity -> getComparableOavValue(entity, orderBy.getOav()),
                    Comparator.nullsFirst(Comparator.naturalOrder())
            );
            if (orderBy.getOrder() == Order.DESC) {
                // Reversing the whole comparator also moves nulls to the end for DESC.
                current = current.reversed();
            }
            // Later conditions only break ties left by the earlier ones.
            comparator = comparator == null ? current : comparator.thenComparing(current);
        }
        return comparator;
    }

    /**
     * Extracts the object at the OAV location.
     * @param entity    entity
     * @param oavKey    OAV key
     * @return  OAV value
     */
    @SuppressWarnings("unchecked")
    private Comparable<Object> getComparableOavValue(T entity, String oavKey) {
        // The cast is unchecked; a value that is not Comparable fails only once the comparator
        // uses it.
        return (Comparable<Object>) entity.getOavValue(oavKey).orElse(null);
    }

}
