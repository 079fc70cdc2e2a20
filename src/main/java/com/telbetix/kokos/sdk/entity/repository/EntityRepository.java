package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.query.QueryPlan;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for repositories that execute part of their queries against a datasource.
 * Applies the not-pushed remainder of the query in memory and projects the result.
 */
public abstract class EntityRepository<T extends EntityInterface>
        implements EntityRepositoryInterface<T> {

    /**
     * Executes the pushed-down part of the query on the datasource.
     */
    protected abstract FindResult<T> executeDataSourceQuery(EntityRepositoryContext context, EntityQuery query)
            throws RepositoryException;

    /**
     * Builds the execution plan for a query. The default applies everything in memory;
     * implementations override this with the capabilities of their datasource.
     */
    protected QueryPlan<T> buildQueryPlan(EntityRepositoryContext context, EntityQuery query) {
        return QueryPlan.allInMemory(query, context.getIdOav());
    }

    @Override
    public final FindResult<T> find(EntityRepositoryContext context, EntityQuery query) throws RepositoryException {
        // A null query is treated as a query with no constraints.
        EntityQuery requested = query == null ? EntityQuery.none() : query;

        // The datasource runs only the pushed-down part of the query. The in-memory stage then
        // applies the rest to its output, and residual projections run last.
        QueryPlan<T> plan = buildQueryPlan(context, requested);
        FindResult<T> dataSourceResult = executeDataSourceQuery(context, plan.dataSourceQuery());

        Iterator<T> processed = plan.inMemory().execute(dataSourceResult.iterator());
        Iterator<T> projected = project(processed,
                plan.residualProjections(requested, context.getIdOav()));

        // The returned result wraps a single iterator, so it can be iterated only once.
        return FindResult.of(() -> projected, dataSourceResult.getMetadata());
    }

    /**
     * By default no projection is applied and elements are returned unchanged.
     */
    protected Iterator<T> project(Iterator<T> elements, List<ProjectionModel> projections) {
        return elements;
    }

    /**
     * Returns the OAV descriptors for every {@link TelbetixOav}-annotated field declared
     * anywhere in the class hierarchy of {@code entityClass}.
     *
     * @param entityClass the concrete entity class to inspect
     * @return a list of {@link OavDescriptor}, one per annotated field across all levels
     */
    public List<OavDescriptor> describeOavs(Class<? extends AbstractEntity> entityClass) {
        // Fields are listed from the concrete class upward, so subclass fields come before
        // inherited ones.
        List<OavDescriptor> result = new ArrayList<>();
        // Stops at AbstractEntity, so its own fields are never described; a class outside that
        // hierarchy is walked up to Object.
        for (Class<?> cursor = entityClass; cursor != null && cursor != AbstractEntity.class; cursor = cursor.getSuperclass()) {
            // getDeclaredFields includes private fields but has no guaranteed order within one
            // class.
            for (Field field : cursor.getDeclaredFields()) {
                if (!field.isAnnotationPresent(TelbetixOav.class)) {
                    continue;
                }
                TelbetixOav oav = field.getAnnotation(TelbetixOav.class);
                // isId only marks fields carrying both TelbetixOav and Id; an Id field without
                // TelbetixOav is not listed at all.
                boolean isId = field.isAnnotationPresent(Id.class);
                result.add(new OavDescriptor(oav.id(), oav.type(), oav.parameter(), oav.description(), isId));
            }
        }
        return result;
    }
}
