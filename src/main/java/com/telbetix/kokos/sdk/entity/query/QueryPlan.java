package com.telbetix.kokos.sdk.entity.query;

import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The execution plan of an {@link EntityQuery}: part of the query can be pushed down to the data source,
 * the remaining conditions are executed in memory.
 * <p>
 * Pagination cannot be pushed down to the data source while filtering or sorting still run in memory.
 * Two ready-made plans are provided:
 * <ul>
 *     <li>everything is executed on the data source ({@link #allOnDataSource(EntityQuery)}), with an empty
 *     in memory engine;</li>
 *     <li>everything is executed in memory ({@link #allInMemory(EntityQuery, String)}), with an empty
 *     data source query.</li>
 * </ul>
 */
public record QueryPlan<T extends EntityInterface>(EntityQuery dataSourceQuery, QueryEngine<T> inMemory) {

    /**
     * Compact checks run before assignment, so a plan can never be built with a null part or with
     * data source paging ahead of in-memory filtering or sorting.
     */
    public QueryPlan(EntityQuery dataSourceQuery, QueryEngine<T> inMemory) {
        if (dataSourceQuery == null || inMemory == null) {
            throw new IllegalArgumentException("A query plan needs both a data source query and an in memory engine");
        }
        //A limit cannot be pushed down on the data source when memory still has to filter or order
        if ((inMemory.hasFilter() || inMemory.hasSort()) && dataSourceQuery.getPagination() != null) {
            throw new IllegalStateException("Pagination cannot be pushed down while filtering or sorting runs in memory: the datasource would page over rows that have not been filtered or ordered yet");
        }
        this.dataSourceQuery = dataSourceQuery;
        this.inMemory = inMemory;
    }

    /**
     * Builds the fallback plan: sort keys, filter and pagination are all executed in memory.
     */
    public static <T extends EntityInterface> QueryPlan<T> allInMemory(EntityQuery query, String defaultIdOav) {
        QueryEngine.Builder<T> engine = QueryEngine.builder();
        // Resolved once and shared by the sort and pagination stages, so both use the same
        // ordering.
        List<OrderByModel> sortKeys = PaginationModel.resolveSortKeys(query.getOrderByConditions(), defaultIdOav);
        if (!query.getFilters().isEmpty()) {
            engine.filter(query.getFilters());
        }
        //Without any order by, pagination still needs a sort, on the keys resolved from the default id OAV
        if (!query.getOrderByConditions().isEmpty() || query.getPagination() != null) {
            engine.sort(sortKeys);
        }
        if (query.getPagination() != null) {
            engine.pagination(sortKeys, query.getPagination());
        }
        // The data source gets the empty query, since every condition runs in memory.
        return new QueryPlan<>(EntityQuery.none(), engine.build());
    }

    /**
     * Builds the plan which pushes the whole query down to the data source, leaving nothing to execute in memory.
     */
    public static <T extends EntityInterface> QueryPlan<T> allOnDataSource(EntityQuery query) {
        // Passes the query unchanged; with an empty engine the pagination check in the constructor
        // always passes.
        return new QueryPlan<>(query, QueryEngine.none());
    }

    /**
     * The projections still to apply in memory: none when the data source query already carries projections
     * or when no projection was requested, the requested ones otherwise.
     * <p>
     * When the request is paginated and an id OAV is given, the id OAV is protected from removal.
     */
    public List<ProjectionModel> residualProjections(EntityQuery requested, String idOav) {
        // Projections already pushed down are not applied twice; with none requested there is
        // nothing left to apply.
        if (!this.dataSourceQuery.getProjections().isEmpty() || requested.getProjections().isEmpty()) {
            return List.of();
        }
        // Only paginated requests keep the id OAV, presumably needed downstream to identify rows
        // across pages; without an id OAV the projections pass through untouched.
        if (requested.getPagination() != null && idOav != null) {
            return protectOavFromRemoval(requested.getProjections(), idOav);
        }
        return requested.getProjections();
    }

    /**
     * Makes sure the given OAV survives the projections: it is added to a list of inclusions, or dropped
     * from a list of exclusions. Projections mixing both, or empty ones, are returned as they are.
     */
    private static List<ProjectionModel> protectOavFromRemoval(List<ProjectionModel> projections, String oav) {
        Set<String> included = ProjectionModel.getIncludedOavsSet(projections);
        Set<String> excluded = ProjectionModel.getExcludedOavsSet(projections);
        // Inclusions only: the OAV is appended as an extra inclusion unless already listed,
        // returning a new list so the input is not modified.
        if (!included.isEmpty() && excluded.isEmpty()) {
            if (contains(included, oav)) {
                return projections;
            }
            List<ProjectionModel> kept = new ArrayList<>(projections);
            kept.add(new ProjectionModel(oav, true));
            return kept;
        }
        // Exclusions only: every projection naming the OAV is removed; comparison ignores case and
        // surrounding spaces.
        if (included.isEmpty() && !excluded.isEmpty()) {
            if (!contains(excluded, oav)) {
                return projections;
            }
            return projections.stream()
                    .filter(projection -> !projection.getOav().trim().equalsIgnoreCase(oav.trim()))
                    .toList();
        }
        return projections;
    }

    /**
     * Matches ignoring case and surrounding spaces, so " Id " and "ID" count as the same OAV.
     */
    private static boolean contains(Set<String> oavs, String oav) {
        return oavs.stream().anyMatch(candidate -> candidate.trim().equalsIgnoreCase(oav.trim()));
    }
}
