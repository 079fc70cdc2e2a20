package com.telbetix.kokos.sdk.entity.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents a declarative query used to retrieve entities from data sources.
 * This object acts as a container for query components like filters, ordering criteria,
 * projections and pagination settings.
 * It is designed to be immutable.
 */
public final class EntityQuery {

    /**
     * Shared empty query; it is safe to share because every list is an immutable copy and
     * pagination is null.
     */
    private static final EntityQuery NONE = EntityQuery.builder().build();
    private final List<FilterModel> filters;
    private final List<OrderByModel> orderByConditions;
    private final PaginationModel pagination;
    private final List<ProjectionModel> projections;

    private EntityQuery(Builder builder) {
        this(builder.filters, builder.orderByConditions, builder.pagination, builder.projections);
    }

    @JsonCreator
    private EntityQuery(
            @JsonProperty("filters") List<FilterModel> filters,
            @JsonProperty("orderByConditions") List<OrderByModel> orderByConditions,
            @JsonProperty("pagination") PaginationModel pagination,
            @JsonProperty("projections") List<ProjectionModel> projections
    ) {
        // Copies defensively so later changes to the caller's list cannot reach the query; null
        // becomes an empty list so getters never return null.
        this.filters = filters == null ? List.of() : List.copyOf(filters);
        this.orderByConditions = orderByConditions == null ? List.of() : List.copyOf(orderByConditions);
        // Pagination is the only component that may stay null, meaning no paging was requested.
        this.pagination = pagination;
        this.projections = projections == null ? List.of() : List.copyOf(projections);
    }

    public static EntityQuery none() {
        return NONE;
    }

    /**
     * Builds a single equality filter on the given id OAV, joined with AND.
     */
    public static EntityQuery byId(String idOav, Object id) {
        return EntityQuery.builder().filters(List.of(new FilterModel(idOav, Operator.equals, id, LogicalOperator.AND))).build();
    }

    /*
        Methods
     */

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates an {@code EntityQuery} from a KoKos {@code FUN} request.
     * The input may contain filters, projections, orderings and pagination declared as
     * key-value blocks separated by spaces.
     *
     * @param fun represents the KoKos object function
     * @return an entity query containing the declared execution intent; never null
     * @throws Exception if one of the specified fields in the query is not eligible
     */
    public static EntityQuery fromFun(Fun fun) throws Exception {
        // A missing FUN yields the empty query rather than an exception, keeping the never-null
        // return promise.
        if (fun == null) {
            return NONE;
        }

        // Each block may be absent, in which case its parse method receives null for that key.
        Map<String, String> parsed = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        return EntityQuery.builder()
                .filters(FilterModel.parse(parsed.get("FILTER")))
                .projections(ProjectionModel.parse(parsed.get("PROJECTIONS")))
                .orderByConditions(OrderByModel.parse(parsed.get("ORDER_BY")))
                .pagination(PaginationModel.parse(parsed.get("PAGINATION")))
                .build();
    }

    public List<FilterModel> getFilters() {
        return this.filters;
    }

    public List<OrderByModel> getOrderByConditions() {
        return this.orderByConditions;
    }

    public PaginationModel getPagination() {
        return this.pagination;
    }

    public List<ProjectionModel> getProjections() {
        return this.projections;
    }

    public EntityQuery withFilters(List<FilterModel> filters) {
        return this.toBuilder().filters(filters).build();
    }

    public EntityQuery withPagination(PaginationModel pagination) {
        return this.toBuilder().pagination(pagination).build();
    }

    public EntityQuery withoutPagination() {
        return this.toBuilder().pagination(null).build();
    }

    public EntityQuery withoutProjections() {
        return this.toBuilder().projections(List.of()).build();
    }

    /**
     * Convert current model into a KoKos FUN syntax
     *
     * @return a String representing current model into KoKos FUN syntax
     */
    public String toFunSyntax() {
        // Order of blocks in the output is fixed: filter, projections, order by, pagination; empty
        // blocks are skipped so no double spaces appear.
        return Stream.of(
                        FilterModel.toFunSyntax(this.filters),
                        ProjectionModel.toFunSyntax(this.projections),
                        OrderByModel.toFunSyntax(this.orderByConditions),
                        PaginationModel.toFunSyntax(this.pagination)
                )
                .filter(s -> s != null && !s.isBlank()) // Rimuove null o stringhe vuote
                .collect(Collectors.joining(" ")); // Unisce con spazio
    }

    /**
     * Starts a builder preloaded with this query's parts; the builder copies the lists, so edits
     * never touch this instance.
     */
    public Builder toBuilder() {
        return EntityQuery.builder()
                .filters(this.filters)
                .orderByConditions(this.orderByConditions)
                .pagination(this.pagination)
                .projections(this.projections);
    }

    /*
        Builder
     */

    public static final class Builder {

        /**
         * Mutable lists here are private to the builder; the built query copies them again, so
         * reusing a builder after build cannot alter earlier results.
         */
        private List<FilterModel> filters = new ArrayList<>();
        private List<OrderByModel> orderByConditions = new ArrayList<>();
        private PaginationModel pagination;
        private List<ProjectionModel> projections = new ArrayList<>();

        private Builder() {
            //Hidden constructor
        }

        public EntityQuery.Builder filters(List<FilterModel> filters) {
            // Null resets the component to empty instead of leaving a null list.
            this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
            return this;
        }

        public EntityQuery.Builder orderByConditions(List<OrderByModel> orderByConditions) {
            this.orderByConditions = orderByConditions == null ? new ArrayList<>() : new ArrayList<>(orderByConditions);
            return this;
        }

        public EntityQuery.Builder pagination(PaginationModel pagination) {
            this.pagination = pagination;
            return this;
        }

        public EntityQuery.Builder projections(List<ProjectionModel> projections) {
            this.projections = projections == null ? new ArrayList<>() : new ArrayList<>(projections);
            return this;
        }

        public EntityQuery build() {
            return new EntityQuery(this);
        }
    }
}
