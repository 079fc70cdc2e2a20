package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class EntityRepositoryContext.
 */
public class EntityRepositoryContext {

    /**
     * Class name of the entity
     **/
    private String entityClass;
    /**
     * Details on the user who is performing the request
     **/
    private ExecutionContext executionContext;
    /**
     * Needed projections of the entity
     **/
    private List<ProjectionModel> projections;
    /**
     * Pagination details
     **/
    private PaginationModel pagination;
    /**
     * Search filters on the entity
     **/
    private List<FilterModel> filters;
    /**
     * Search order of the results
     **/
    private List<OrderByModel> orderByConditions;
    /**
     * Requested strategy to persist changes for the entity
     **/
    private UpdateStrategy updateStrategy;
    /**
     * Set of OAV identifiers that were explicitly supplied by the caller.
     **/
    private Set<String> updatedOavs;

    /**
     * Instantiates a new entity repository context.
     */
    public EntityRepositoryContext() {
        // The empty constructor starts with empty lists and set, unlike the full constructor,
        // which keeps whatever it is given.
        this.projections = new ArrayList<>();
        this.filters = new ArrayList<>();
        this.orderByConditions = new ArrayList<>();
        this.updatedOavs = new HashSet<>();
    }

    /**
     * Instantiates a new entity repository context.
     *
     * @param entityClass       the entity class
     * @param executionContext  the execution context
     * @param projections       the projections
     * @param pagination        the pagination
     * @param filters           the filters
     * @param orderByConditions the order by conditions
     */
    public EntityRepositoryContext(String entityClass, ExecutionContext executionContext,
            List<ProjectionModel> projections, PaginationModel pagination, List<FilterModel> filters,
            List<OrderByModel> orderByConditions) {
        // Delegates with no update strategy and an empty OAV set, so getUpdatedOavs is not null.
        this(entityClass, executionContext, projections, pagination, filters, orderByConditions, null, new HashSet<>());
    }

    /**
     * Instantiates a new entity repository context using a full set of data.
     *
     * @param entityClass       the entity class
     * @param executionContext  the execution context
     * @param projections       the projections
     * @param pagination        the pagination
     * @param filters           the filters
     * @param orderByConditions the order by conditions
     * @param updateStrategy    the requested update strategy
     * @param updatedOavs       the OAV identifiers explicitly provided for the update
     */
    public EntityRepositoryContext(String entityClass, ExecutionContext executionContext,
            List<ProjectionModel> projections, PaginationModel pagination, List<FilterModel> filters,
            List<OrderByModel> orderByConditions, UpdateStrategy updateStrategy, Set<String> updatedOavs) {
        this.entityClass = entityClass;
        this.executionContext = executionContext;
        // The lists are stored as passed, not copied, so the caller and this context share them
        // and they may be null.
        this.projections = projections;
        this.pagination = pagination;
        this.filters = filters;
        this.orderByConditions = orderByConditions;
        this.updateStrategy = updateStrategy;
        // The OAV set is copied defensively; later changes to the caller's set do not affect this
        // context.
        this.updatedOavs = updatedOavs == null ? new HashSet<>() : new HashSet<>(updatedOavs);
    }

    /**
     * Gets the entity class.
     *
     * @return the entity class
     */
    public String getEntityClass() {
        return entityClass;
    }

    /**
     * Sets the entity class.
     *
     * @param entityClass the new entity class
     */
    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Gets the execution context.
     *
     * @return the execution context
     */
    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * Sets the execution context.
     *
     * @param executionContext the new execution context
     */
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    /**
     * Gets the projections.
     *
     * @return the projections
     */
    public List<ProjectionModel> getProjections() {
        return projections;
    }

    /**
     * Sets the projections.
     *
     * @param projections the new projections
     */
    public void setProjections(List<ProjectionModel> projections) {
        this.projections = projections;
    }

    /**
     * Gets the pagination.
     *
     * @return the pagination
     */
    public PaginationModel getPagination() {
        return pagination;
    }

    /**
     * Sets the pagination.
     *
     * @param pagination the new pagination
     */
    public void setPagination(PaginationModel pagination) {
        this.pagination = pagination;
    }

    /**
     * Gets the filters.
     *
     * @return the filters
     */
    public List<FilterModel> getFilters() {
        return filters;
    }

    /**
     * Sets the filters.
     *
     * @param filters the new filters
     */
    public void setFilters(List<FilterModel> filters) {
        this.filters = filters;
    }

    /**
     * Gets the order by conditions.
     *
     * @return the order by conditions
     */
    public List<OrderByModel> getOrderByConditions() {
        return orderByConditions;
    }

    /**
     * Sets the order by conditions.
     *
     * @param orderByConditions the new order by conditions
     */
    public void setOrderByConditions(List<OrderByModel> orderByConditions) {
        this.orderByConditions = orderByConditions;
    }

    /**
     * Gets the update strategy requested by the caller.
     *
     * @return the update strategy (nullable)
     */
    public UpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }

    /**
     * Sets the update strategy requested by the caller.
     *
     * @param updateStrategy the strategy to use during repository updates
     */
    public void setUpdateStrategy(UpdateStrategy updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    /**
     * Gets the set of OAV identifiers explicitly provided by the caller.
     *
     * @return the OAV identifiers (never {@code null})
     */
    public Set<String> getUpdatedOavs() {
        // Returns the internal set itself, so changes made by the caller change this context.
        return updatedOavs;
    }

    /**
     * Sets the set of OAV identifiers explicitly provided by the caller.
     *
     * @param updatedOavs the OAV identifiers to apply
     */
    public void setUpdatedOavs(Set<String> updatedOavs) {
        // Same copy rule as the constructor: null becomes an empty set, and anything else is
        // copied.
        this.updatedOavs = updatedOavs == null ? new HashSet<>() : new HashSet<>(updatedOavs);
    }

    /**
     * Builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The Class Builder.
     */
    public static final class Builder {

        private String entityClass;
        private ExecutionContext executionContext;
        private List<ProjectionModel> projections;
        private PaginationModel pagination;
        private List<FilterModel> filters;
        private List<OrderByModel> orderByConditions;
        private UpdateStrategy updateStrategy;
        private Set<String> updatedOavs;

        /**
         * The defaults keep the lists and set non-null when build() runs without the matching
         * setters.
         */
        private Builder() {
            this.projections = new ArrayList<>();
            this.filters = new ArrayList<>();
            this.orderByConditions = new ArrayList<>();
            this.updatedOavs = new HashSet<>();
        }

        /**
         * Entity class.
         *
         * @param entityClass the entity class
         * @return the builder
         */
        public Builder entityClass(String entityClass) {
            this.entityClass = entityClass;
            return this;
        }

        /**
         * Execution context.
         *
         * @param executionContext the execution context
         * @return the builder
         */
        public Builder executionContext(ExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        /**
         * Projections.
         *
         * @param projections the projections
         * @return the builder
         */
        public Builder projections(List<ProjectionModel> projections) {
            this.projections = projections;
            return this;
        }

        /**
         * Pagination.
         *
         * @param pagination the pagination
         * @return the builder
         */
        public Builder pagination(PaginationModel pagination) {
            this.pagination = pagination;
            return this;
        }

        /**
         * Filters.
         *
         * @param filters the filters
         * @return the builder
         */
        public Builder filters(List<FilterModel> filters) {
            this.filters = filters;
            return this;
        }

        /**
         * Order by conditions.
         *
         * @param orderByConditions the order by conditions
         * @return the builder
         */
        public Builder orderByConditions(List<OrderByModel> orderByConditions) {
            this.orderByConditions = orderByConditions;
            return this;
        }

        /**
         * Sets the requested update strategy.
         *
         * @param updateStrategy the strategy
         * @return the builder
         */
        public Builder updateStrategy(UpdateStrategy updateStrategy) {
            this.updateStrategy = updateStrategy;
            return this;
        }

        /**
         * Sets the set of OAV identifiers explicitly provided by the caller.
         *
         * @param updatedOavs the OAV identifiers
         * @return the builder
         */
        public Builder updatedOavs(Set<String> updatedOavs) {
            // Copies the set so the builder and the built context do not share it with the caller.
            this.updatedOavs = updatedOavs == null ? new HashSet<>() : new HashSet<>(updatedOavs);
            return this;
        }

        /**
         * From fun.
         *
         * @param fun the fun
         * @return the builder
         * @throws Exception the exception
         */
        public Builder fromFun(Fun fun) throws Exception {
            // A null fun leaves the current builder values as they are and does not throw.
            if (fun != null) {
                // FILTER and ORDER_BY are read from the bracketed key-value pairs in the fun
                // input; a missing key passes null to the parsers.
                Map<String, String> query = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
                // This replaces any projections, pagination, filters or ordering set earlier, so
                // call other setters after fromFun to override.
                this.projections = ProjectionModel.fromFun(fun);
                this.pagination = PaginationModel.fromFun(fun);
                this.filters = FilterModel.parse(query.get("FILTER"));
                this.orderByConditions = OrderByModel.parse(query.get("ORDER_BY"));
            }
            return this;
        }

        /**
         * Builds the entity repository context.
         *
         * @return the entity repository context
         */
        public EntityRepositoryContext build() {
            // The full constructor copies updatedOavs again, so reusing the builder does not share
            // state with earlier contexts.
            return new EntityRepositoryContext(entityClass, executionContext, projections, pagination, filters,
                    orderByConditions, updateStrategy, updatedOavs);
        }
    }
}
