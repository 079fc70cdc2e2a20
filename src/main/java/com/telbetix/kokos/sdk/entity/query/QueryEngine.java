package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.query.inmemory.InMemoryFilter;
import com.telbetix.kokos.sdk.entity.query.inmemory.InMemoryPagination;
import com.telbetix.kokos.sdk.entity.query.inmemory.InMemorySort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Composes the {@link QueryOperation} stages executed over an iterator of entities. The engine
 * just runs the stages in order, so it does not care whether it applies filtering,
 * ordering, skip or limit: every stage decides this by itself.
 * <p>
 * Stages fall into three roles: {@link QueryFilterInterface filter} role,
 * {@link QuerySortInterface sort} role and {@link QueryPaginationInterface pagination} role.
 * The builder exposes each role once, accepting either ready {@link QueryOperation operations},
 * or the raw models the in memory operations are made of.
 */
public class QueryEngine<T extends EntityInterface> {

    private final List<QueryOperation<T>> stages;

    private QueryEngine(List<QueryOperation<T>> stages) {
        this.stages = stages;
    }

    /**
     * Runs the entities through every stage, in order.
     */
    public Iterator<T> execute(Iterator<T> input) {
        Iterator<T> current = input;
        for (QueryOperation<T> stage : this.stages) {
            // Each stage wraps the iterator from the previous one, so stage order decides
            // semantics: paging must come after filtering and sorting.
            current = stage.apply(current);
        }
        return current;
    }

    public boolean hasFilter() {
        // Role checks use the interface type, so a stage implementing several role interfaces
        // counts for each of them.
        return this.stages.stream().anyMatch(QueryFilterInterface.class::isInstance);
    }

    public boolean hasSort() {
        return this.stages.stream().anyMatch(QuerySortInterface.class::isInstance);
    }

    public boolean hasPagination() {
        return this.stages.stream().anyMatch(QueryPaginationInterface.class::isInstance);
    }

    /**
     * No stages, so execute returns the input iterator unchanged.
     */
    public static <T extends EntityInterface> QueryEngine<T> none() {
        return new QueryEngine<>(List.of());
    }

    public static <T extends EntityInterface> QueryEngine.Builder<T> builder() {
        return new QueryEngine.Builder<>();
    }

    public static final class Builder<T extends EntityInterface> {

        //One stage is allowed per role
        private QueryFilterInterface<T> filter;
        /**
         * Setting a role again replaces the earlier stage rather than adding another one.
         */
        private QuerySortInterface<T> sort;
        private QueryPaginationInterface<T> pagination;

        private Builder() {
            //Hidden constructor
        }

        public QueryEngine.Builder<T> filter(QueryFilterInterface<T> filter) {
            this.filter = filter;
            return this;
        }

        public QueryEngine.Builder<T> sort(QuerySortInterface<T> sort) {
            this.sort = sort;
            return this;
        }

        public QueryEngine.Builder<T> pagination(QueryPaginationInterface<T> pagination) {
            this.pagination = pagination;
            return this;
        }

        /**
         * Convenience overloads wrap raw models into the in-memory stage for that role.
         */
        public QueryEngine.Builder<T> filter(List<FilterModel> filters) {
            return filter(new InMemoryFilter<>(filters));
        }

        public QueryEngine.Builder<T> sort(List<OrderByModel> sortKeys) {
            return sort(new InMemorySort<>(sortKeys));
        }

        /**
         * Shortcut which builds an {@link InMemoryPagination} over the given sort keys.
         */
        public QueryEngine.Builder<T> pagination(List<OrderByModel> sortKeys, PaginationModel pagination) {
            return pagination(new InMemoryPagination<>(sortKeys, pagination));
        }

        /**
         * Stages are always added filter, then sort, then pagination, whatever order the setters
         * were called in; unset roles are skipped.
         */
        public QueryEngine<T> build() {
            List<QueryOperation<T>> stages = new ArrayList<>();
            if (this.filter != null) {
                stages.add(this.filter);
            }
            if (this.sort != null) {
                stages.add(this.sort);
            }
            if (this.pagination != null) {
                stages.add(this.pagination);
            }
            return new QueryEngine<>(stages);
        }
    }
}
