/*
 * Gives read and write access to one entity type whose definition is split into slices, each
 * stored in its own data source. The first entry of the split map serves as the master slice. Its
 * DAO is opened in the constructor and drives every read, while each secondary slice gets a fresh
 * DAO that is wrapped in a DataSourceProvider and merged by an EntityIterator. Writes loop over
 * the slices with short-lived DAOs, rebuild an Entity from the resulting slices and emit a
 * business audit event through submitEvent. The read methods first call checkAuth. Providers
 * opened by findMany and the find overloads are kept in a shared list and closed in close().
 */
package com.telbetix.kokos.entities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.DataSourceProvider;
import com.telbetix.kokos.entities.dao.InMemoryDataSourceProvider;
import com.telbetix.kokos.entities.dao.RedisDataSourceProvider;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.CursorPayload;
import com.telbetix.kokos.entities.model.CursorWindow;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntityOperation;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditData;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditDataMeta;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoCloseable so that a try-with-resources block releases the master DAO and the accumulated
 * providers once the returned iterators have been consumed.
 */
public class EntityManager implements AutoCloseable {

    /**
     * Used only by submitEvent, to log a failure to publish an event without propagating it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityManager.class.getName());

    private final ExecutionContext executionContext;

    /**
     * Source of the id oav name, type, parameter and auth service used across all operations.
     */
    private final EntityDefinition definition;

    /**
     * Slice definitions keyed by name. Every method treats the first entry in iteration order as
     * the master slice, so that order must stay stable. The find overloads skip null keys.
     */
    private final Map<String, EntitySliceDefinition> definitions;

    /**
     * Opened once in the constructor and reused by every read call. It is released only by
     * close().
     */
    private final AbstractEntityDAO masterDao;

    /**
     * Grows with each findMany or find call on the same manager, because every secondary provider
     * is appended here so that close() can release it.
     */
    private final List<DataSourceProvider> providers = new ArrayList<>();

    /**
     * Chooses which provider class getDataSourceProviderInstance builds. Only
     * RedisDataSourceProvider, the default, and InMemoryDataSourceProvider are accepted.
     */
    private Class<? extends DataSourceProvider> dataSourceProviderType = RedisDataSourceProvider.class;

    /**
     * Resolves the entity definition and splits it into slices. A failed lookup or split
     * propagates as an exception, and no manager is built.
     */
    public EntityManager(ExecutionContext executionContext, String entityType, String entityParameter) throws Exception {
        EntityDefinition definition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);
        this.executionContext = executionContext;
        this.definition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);
        definitions = EntityDefinitionManager.split(definition);
        // The master DAO comes from the first data source of the definition. An empty data source
        // map makes next() throw NoSuchElementException.
        masterDao = new EntityFactory().create(definition.getDataSources().values().iterator().next());
    }

    /**
     * Checks the per-context cache first, then reads the master slice and each secondary slice by
     * id, merges them into one Entity, caches it and emits a FIND_BY_ID event.
     */
    public Entity findById(EntityContext entityContext, String id) throws Exception {
        Map<String, Entity> cache = entityContext.getCache();
        // The cache key joins type, parameter and id with semicolons. For example, type CUS,
        // parameter 01 and id 42 give "CUS;01;42".
        String tpk = definition.getType() + ";" + definition.getParameter() + ";" + id;
        // A null stored for a missing entity does not count as a hit, because get returns null, so
        // that id is queried again on the next call.
        if (cache != null && cache.get(tpk) != null) {
            System.out.println("Entity found in cache: " + tpk);
            return cache.get(tpk);
        }

        // The id oav definition is needed to turn the raw id string into an EntityOav that every
        // DAO can match.
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        // create the list with all slices
        List<EntitySlice> slices = new ArrayList<>();

        // set up a special entity slice for the master object (there is always at least
        // one if we have a proper schema)
        EntitySliceDefinition masterSliceDef = definitions.entrySet().iterator().next().getValue();

        // check the authorization for the entity
        checkAuth(masterSliceDef);

        // One id oav is built here and reused for the master and every secondary lookup.
        EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
        // The master slice is read with all of its oavs; no projection applies in this method.
        EntitySlice slice = masterDao.findById(executionContext, entityContext, masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()), idOav);
        // When the master slice is missing, null is recorded in the cache and the call fails
        // before any secondary slice is queried.
        if (slice == null) {
            if (cache != null) {
                cache.put(tpk, null);
            }
            throw new Exception("Entity " + masterSliceDef.getType() + masterSliceDef.getParameter() + " " + id + " not found");
        }
        // The master slice goes first in the list, ahead of the secondary slices.
        slices.add(slice);

        // process secondary entities
        List<EntitySliceDefinition> secondaryDefinitions = new ArrayList<>(definitions.values());

        // The loop starts at index 1 to skip the master. This relies on values() of the same map
        // keeping the entrySet order used to pick the master.
        for (int i = 1; i < secondaryDefinitions.size(); i++) {
            EntitySliceDefinition sliceDefinition = secondaryDefinitions.get(i);
            // Each secondary DAO is opened and closed within one iteration. A null result is still
            // added to the list.
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                EntitySlice e = dao.findById(executionContext, entityContext, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), idOav);
                slices.add(e);
            }
        }

        // Merges the master and secondary slices into a single entity according to the full
        // definition.
        Entity resultEntity = EntityBuilderManager.createEntity(definition, slices);
        // Only a found entity reaches this line, so the cache stores it as a real hit.
        if (cache != null) {
            cache.put(tpk, resultEntity);
        }
        // The found entity is passed as the "before" state, and the "after" state is null.
        submitEvent(EntityOperation.FIND_BY_ID, resultEntity, null);
        return resultEntity;
    }

    /**
     * find the entities from the DB
     *
     * @param entityContext the entity context
     * @param ids           the list of ids
     * @param orderByOavs   the list of raw oavs to order by
     * @param projectOavs   the projection spec
     * @return an iterator of entities
     * @throws Exception if something goes wrong
     */
    public Iterator<Entity> findMany(EntityContext entityContext, List<String> ids, List<RawOrderByModel> orderByOavs, List<ProjectionModel> projectOavs) throws Exception {

        // if ids is null or empty, return an empty iterator
        List<EntityOav> oavs = new ArrayList<>();
        // An empty or null id list returns before authorization and before the context is
        // modified.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyIterator();
        }
        // create the id oavs to look up
        for (String id : ids) {
            // The id oav definition is looked up again for each id. When it is missing, the call
            // throws on the first id.
            OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
            if (idOavDefinition == null) {
                throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
            }
            // The oavs list holds one id oav per requested id, in input order, and is passed
            // unchanged to both the master DAO and the secondary DAOs.
            oavs.add(EntityBuilderManager.createEntityOav(idOavDefinition, id));
        }

        // Raw and parsed order-by are stored on the caller's context only when both are non-null.
        // The context is then handed to the DAOs and the EntityIterator.
        if (entityContext != null && orderByOavs != null) {
            // set the raw order by oavs
            entityContext.setRawOrderByOavs(orderByOavs);
            entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(definition, orderByOavs));
        }

        //set up a special entity slice for the master object (there is always at least one if we have a proper schema)
        // set the master slice definition
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
        // Looking the value up again by key yields the same entry as the first entry of
        // definitions.
        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);

        // check the authorization for the entity
        checkAuth(masterSliceDef);

        // Empty sets mean that no projection applies, so applyProjection returns every master oav.
        Set<String> includedOavsSet = new HashSet<>();
        Set<String> excludedOavsSet = new HashSet<>();

        // The projection is applied only when a context is present. With a null context,
        // projectOavs is ignored.
        if (entityContext != null && projectOavs != null) {
            entityContext.setProjectionOavs(projectOavs);
            includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
        }

        // Only the master slice is projected here. The secondary slices below still read all of
        // their oavs.
        List<String> masterOavList = applyProjection(masterSliceDef, includedOavsSet, excludedOavsSet);

        // The master DAO returns an iterator over the master slices for the requested ids, limited
        // to the projected oavs.
        Iterator<EntitySlice> masterIterator = masterDao.findMany(executionContext, entityContext, masterSliceDef, masterOavList, oavs);
        // process secondary entities
        List<DataSourceProvider> queryProviders = new ArrayList<>();
        // Every named secondary slice gets its own DAO, query and provider. Each provider is later
        // merged with the master rows by the EntityIterator.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            // A null key or the master key is skipped, because the master is already covered by
            // masterIterator.
            if (entry.getKey() == null || entry.getKey().equals(masterSliceDefKey)) {
                continue;
            }
            EntitySliceDefinition sliceDefinition = entry.getValue();
            // This DAO is not closed here. It is handed to the provider, and the provider is
            // closed in close().
            AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
            Iterator<EntitySlice> it = dao.findMany(executionContext, entityContext, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), oavs);
            // Wraps the slice iterator together with the slice's key oav name and its DAO, using
            // the implementation chosen by dataSourceProviderType.
            DataSourceProvider provider = getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
            // Each provider is added to the instance list so close() can release it, and to a
            // local list that feeds only this iterator.
            providers.add(provider);
            queryProviders.add(provider);
        }

        // The final false signals that no filters target secondary slices, since findMany takes no
        // filters.
        return new EntityIterator(definition, masterIterator, queryProviders, entityContext, false);
    }

    /**
     * Find all entities
     *
     * @param entityContext the entity context
     * @return an iterator of entities
     * @throws Exception if something goes wrong
     */
    public Iterator<Entity> find(EntityContext entityContext) throws Exception {
        // Passing null filters and order-by leaves whatever the context already holds. The context
        // must be non-null, because the overload reads its filter and order-by lists directly.
        return find(entityContext, null, null);
    }

    /**
     * Find entities by filters
     *
     * @param entityContext the entity context
     * @param filters       the filters
     * @return an iterator of entities
     * @throws Exception if something goes wrong
     */
    public Iterator<Entity> find(EntityContext entityContext, List<RawFilterModel> filters, List<RawOrderByModel> orderByOavs) throws Exception {
        // set the master slice definition
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
        // Looking the value up again by key yields the same entry as the first entry of
        // definitions.
        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);

        // check the authorization for the entity
        checkAuth(masterSliceDef);

        // The raw filters are kept, and the parsed FilterModel list is derived from them against
        // the full definition, so it covers oavs of every slice.
        if (entityContext != null && filters != null) {
            entityContext.setRawFilters(filters);
            entityContext.setFilters(FilterModel.fromRawFilters(definition, filters));
        }

        // The parsed order-by is stored on the context and then split per slice below.
        if (entityContext != null && orderByOavs != null) {
            entityContext.setRawOrderByOavs(orderByOavs);
            entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(definition, orderByOavs));
        }

        //set up a special entity slice for the master object (there is always at least one if we have a proper schema)

        Map<String, EntityContext> sliceEntityContexts = new HashMap<>();
        // Set when any filter targets an oav of a non-master slice. EntityIterator receives it as
        // its last argument.
        boolean hasFiltersOnSlices = false;
        // Builds one context per named slice that contains only the filters and order-by whose oav
        // belongs to that slice. An oav defined in several slices lands in each of them.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            EntitySliceDefinition sliceDefinition = entry.getValue();
            EntityContext sliceEntityContext = new EntityContext();
            //retrieve filters for this slice
            List<FilterModel> sliceFilterModel = new ArrayList<>();
            // entityContext must be non-null here, because getFilters and getOrderByOavs are read
            // without a null check.
            for (FilterModel f : entityContext.getFilters()) {
                if (sliceDefinition.getOavs().containsKey(f.getOav())) {
                    sliceFilterModel.add(f);
                    // For example, a filter on an oav defined only in the master slice leaves the
                    // flag false, while a filter on an oav of a secondary slice sets it to true.
                    if (!entry.getKey().equals(masterSliceDefKey)) {
                        hasFiltersOnSlices = true;
                    }
                }
            }
            //retrieve order by oavs for this slice
            List<OrderByModel> sliceOrderByModel = new ArrayList<>();
            // Order-by entries are split the same way as the filters, but they do not affect
            // hasFiltersOnSlices.
            for (OrderByModel ob : entityContext.getOrderByOavs()) {
                if (sliceDefinition.getOavs().containsKey(ob.getOav())) {
                    sliceOrderByModel.add(ob);
                }
            }
            // Each per-slice context carries only that slice's filters and order-by, stored under
            // the slice's key.
            sliceEntityContext.setFilters(sliceFilterModel);
            sliceEntityContext.setOrderByOavs(sliceOrderByModel);
            sliceEntityContexts.put(entry.getKey(), sliceEntityContext);
        }

        // Only the master query receives its per-slice context, so master filters and sorting are
        // applied at the data source. All master oavs are read.
        Iterator<EntitySlice> masterIterator = masterDao.find(executionContext, sliceEntityContexts.get(masterSliceDefKey), masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()));

        // process secondary entities
        List<DataSourceProvider> queryProviders = new ArrayList<>();
        // Only secondary slices are handled here. Null keys and the master key are skipped.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            if (entry.getKey() == null || entry.getKey().equals(masterSliceDefKey)) {
                continue;
            }
            EntitySliceDefinition sliceDefinition = entry.getValue();
            // As in findMany, the DAO is kept open by its provider until close().
            AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
            // Secondary slices are queried with a fresh, empty EntityContext, so they are read
            // unfiltered and unsorted at the source.
            Iterator<EntitySlice> it = dao.find(executionContext, new EntityContext(), sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()));
            // The provider wraps the slice rows with the slice's key oav name and its DAO.
            DataSourceProvider provider = getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
            // Added to the instance list so close() can release it, and to the local list for this
            // iterator.
            providers.add(provider);
            queryProviders.add(provider);
        }

        // hasFiltersOnSlices passes on to the iterator whether any filter targets a secondary
        // slice.
        return new EntityIterator(definition, masterIterator, queryProviders, entityContext, hasFiltersOnSlices);
    }

    /**
     * Find all entities with projection
     *
     * @param entityContext the entity context
     * @return an iterator of entities
     * @throws Exception if something goes wrong
     */
    public Iterator<Entity> find(EntityContext entityContext, List<RawFilterModel> filters, List<RawOrderByModel> orderByOavs, List<ProjectionModel> projectOavs) throws Exception {

        // set the master slice definition
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
        // Looking the value up again by key yields the same entry as the first entry of
        // definitions.
        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);

        // check the authorization for the entity
        checkAuth(masterSliceDef);

        // Filters are parsed against the full definition before they are split per slice.
        if (entityContext != null && filters != null) {
            entityContext.setRawFilters(filters);
            entityContext.setFilters(FilterModel.fromRawFilters(definition, filters));
        }

        // Order-by is parsed against the full definition before it is split per slice.
        if (entityContext != null && orderByOavs != null) {
            entityContext.setRawOrderByOavs(orderByOavs);
            entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(definition, orderByOavs));
        }

        // Empty sets mean that no projection applies, so applyProjection returns every oav of a
        // slice.
        Set<String> includedOavsSet = new HashSet<>();
        Set<String> excludedOavsSet = new HashSet<>();

        // The included and excluded sets are computed once and reused for the master slice and
        // every secondary slice.
        if (entityContext != null && projectOavs != null) {
            entityContext.setProjectionOavs(projectOavs);
            includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
        }

        // Unlike the overload without projection, each per-slice context built here also carries
        // the projection spec.
        Map<String, EntityContext> sliceEntityContexts = new HashMap<>();
        // Set when any filter targets an oav of a non-master slice.
        boolean hasFiltersOnSlices = false;
        // Null keys are skipped, and entityContext must be non-null, because its filter and
        // order-by lists are read directly.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            EntitySliceDefinition sliceDefinition = entry.getValue();
            EntityContext sliceEntityContext = new EntityContext();
            //retrieve filters for this slice
            List<FilterModel> sliceFilterModel = new ArrayList<>();
            // A filter goes to each slice that defines its oav.
            for (FilterModel f : entityContext.getFilters()) {
                if (sliceDefinition.getOavs().containsKey(f.getOav())) {
                    sliceFilterModel.add(f);
                    // A filter on a secondary slice's oav marks the query as filtered outside the
                    // master.
                    if (!entry.getKey().equals(masterSliceDefKey)) {
                        hasFiltersOnSlices = true;
                    }
                }
            }
            //retrieve order by oavs for this slice
            List<OrderByModel> sliceOrderByModel = new ArrayList<>();
            // Order-by entries are kept only for slices that define their oav.
            for (OrderByModel ob : entityContext.getOrderByOavs()) {
                if (sliceDefinition.getOavs().containsKey(ob.getOav())) {
                    sliceOrderByModel.add(ob);
                }
            }
            sliceEntityContext.setFilters(sliceFilterModel);
            sliceEntityContext.setOrderByOavs(sliceOrderByModel);
            // The projection spec is copied onto every per-slice context, including those of
            // secondary slices.
            sliceEntityContext.setProjectionOavs(projectOavs);
            sliceEntityContexts.put(entry.getKey(), sliceEntityContext);
        }

        // The master oav list follows the projection. For example, with oavs A, B and C and
        // include {A}, only [A] is read.
        List<String> masterOavList = applyProjection(masterSliceDef, includedOavsSet, excludedOavsSet);

        // The master query uses the master's own filters, order-by and projection.
        Iterator<EntitySlice> masterIterator = masterDao.find(executionContext, sliceEntityContexts.get(masterSliceDefKey), masterSliceDef, masterOavList);

        // process secondary entities
        List<DataSourceProvider> queryProviders = new ArrayList<>();
        // Only secondary slices are handled here.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            if (entry.getKey() == null || entry.getKey().equals(masterSliceDefKey)) {
                continue;
            }
            EntitySliceDefinition sliceDefinition = entry.getValue();
            // The DAO stays open inside its provider until close().
            AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());

            // Unlike findMany, the secondary slices here are projected with the same included and
            // excluded sets as the master.
            List<String> sliceOavList = applyProjection(sliceDefinition, includedOavsSet, excludedOavsSet);

            // Secondary slices are read with an empty context, so no filter or sort is applied at
            // their source.
            Iterator<EntitySlice> it = dao.find(executionContext, new EntityContext(), sliceDefinition, sliceOavList);
            // The provider wraps the slice rows with the slice's key oav name and its DAO.
            DataSourceProvider provider = getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
            // Added to the instance list so close() can release it, and to the local list for this
            // iterator.
            providers.add(provider);
            queryProviders.add(provider);
        }

        // The returned iterator merges the master rows with the secondary providers.
        return new EntityIterator(definition, masterIterator, queryProviders, entityContext, hasFiltersOnSlices);
    }

    /**
     * Cursor-paginated read over the entity.
     *
     * @param entityContext the entity context (filters, orderBy, projection)
     * @param filters       raw user-supplied filters, may be {@code null}
     * @param orderByOavs   raw user-supplied order-by
     * @param projectOavs   projection spec, may be {@code null}
     * @param cursorToken   opaque cursor token
     * @param limit         maximum number of rows to return
     * @return a {@link CursorWindow} with one page of entities
     * @throws Exception if something goes wrong
     */
    public CursorWindow findByCursor(EntityContext entityContext, List<RawFilterModel> filters,
                                     List<RawOrderByModel> orderByOavs, List<ProjectionModel> projectOavs,
                                     String cursorToken, int limit) throws Exception {
        // This method requires a context up front, because the cursor sort is always written to
        // it.
        Objects.requireNonNull(entityContext, "entityContext must not be null");

        // 1. set the master slice definition
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
        // The cursor is decoded against this master slice definition.
        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);

        // check the authorization for the entity
        checkAuth(masterSliceDef);

        // Unlike find, the raw order-by is not stored here. The cursor sort below replaces the
        // context's order-by.
        if (filters != null) {
            entityContext.setRawFilters(filters);
            entityContext.setFilters(FilterModel.fromRawFilters(definition, filters));
        }

        // 2. decode the cursor token
        CursorPayload cursorPayload = CursorPayload.decode(cursorToken);
        // The decoded payload is bound to the entity and master slice definitions before it is
        // used for sorting and paging.
        CursorModel cursorModel = CursorModel.fromPayload(definition, masterSliceDef, cursorPayload);

        // 3. use the cursor sort as order-by
        List<OrderByModel> cursorSort = CursorModel.buildCursorSort(definition, cursorModel, orderByOavs);
        // The sort derived from the cursor and the requested order-by overwrites any order-by
        // already on the context.
        entityContext.setOrderByOavs(cursorSort);

        // 4. projection
        Set<String> includedOavsSet = new HashSet<>();
        // Empty sets mean that no projection applies.
        Set<String> excludedOavsSet = new HashSet<>();
        // The included and excluded sets are computed once and reused for the master slice and
        // every secondary slice.
        if (projectOavs != null) {
            entityContext.setProjectionOavs(projectOavs);
            includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
        }

        // 5. split filters per slice, reusing the same per-slice key logic as find()
        EntityContext masterSliceContext = new EntityContext();
        // Set when any filter names an oav of a secondary slice. Secondary filters are not pushed
        // to their data sources here.
        boolean hasFiltersOnSlices = false;
        // Unlike find, null keys are not skipped, so every slice key must be non-null, because
        // equals is called on it.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            EntitySliceDefinition slice = entry.getValue();
            // The master branch collects the master-only filters and cursor-sort entries into
            // masterSliceContext.
            if (entry.getKey().equals(masterSliceDefKey)) {
                List<FilterModel> masterFilters = new ArrayList<>();
                for (FilterModel f : entityContext.getFilters()) {
                    if (slice.getOavs().containsKey(f.getOav())) {
                        masterFilters.add(f);
                    }
                }
                List<OrderByModel> masterOrderBy = new ArrayList<>();
                for (OrderByModel ob : entityContext.getOrderByOavs()) {
                    if (slice.getOavs().containsKey(ob.getOav())) {
                        masterOrderBy.add(ob);
                    }
                }
                masterSliceContext.setFilters(masterFilters);
                masterSliceContext.setOrderByOavs(masterOrderBy);
                masterSliceContext.setProjectionOavs(projectOavs);
            } else {
                // For secondary slices, only the flag is computed. No per-slice context is built.
                for (FilterModel f : entityContext.getFilters()) {
                    if (slice.getOavs().containsKey(f.getOav())) {
                        hasFiltersOnSlices = true;
                    }
                }
            }
        }

        // 6. apply projection to master slice's OAV list
        List<String> masterOavList = applyProjection(masterSliceDef, includedOavsSet, excludedOavsSet);

        // 7. fetch one page from the master DAO
        Iterator<EntitySlice> masterIterator = masterDao.findByCursor(executionContext,
                masterSliceContext, masterSliceDef, masterOavList, cursorModel, limit);

        // 8. open providers for secondary slices
        List<DataSourceProvider> pageProviders = new ArrayList<>();
        // These page providers go only into pageProviders and not into the instance list, so
        // close() does not reach them.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            // The master slice is read through the cursor query and is skipped here.
            if (entry.getKey().equals(masterSliceDefKey)) {
                continue;
            }
            EntitySliceDefinition sliceDefinition = entry.getValue();
            // A fresh DAO is created per secondary slice and handed to its provider.
            AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
            // Secondary slices are projected with the same included and excluded sets as the
            // master.
            List<String> sliceOavList = applyProjection(sliceDefinition, includedOavsSet, excludedOavsSet);
            // Secondary slices are read in full with an empty context; only the master query is
            // paged.
            Iterator<EntitySlice> it = dao.find(executionContext, new EntityContext(),
                    sliceDefinition, sliceOavList);
            // The provider wraps the slice rows with the slice's key oav name and its DAO.
            pageProviders.add(getDataSourceProviderInstance(sliceDefinition, it,
                    sliceDefinition.getKeyOav(), dao));
        }

        // 9. wrap in EntityIterator + CursorWindow
        EntityIterator entityIterator = new EntityIterator(definition, masterIterator,
                pageProviders, entityContext, hasFiltersOnSlices);
        // The window pairs the page iterator with the sort that produced it.
        return new CursorWindow(entityIterator, cursorSort);
    }

    // Returns the slice oavs kept by the projection, without changing the slice definition.
    private static List<String> applyProjection(EntitySliceDefinition slice,
                                                Set<String> includedOavsSet,
                                                Set<String> excludedOavsSet) {
        // The result follows the slice's key iteration order, not the order of the projection
        // spec.
        Set<String> allOavs = slice.getOavs().keySet();
        // When only inclusions are given, the slice keeps the oavs named in them. For example,
        // slice {A, B, C} with include {A, X} gives [A], and X is ignored because the slice does
        // not define it.
        if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
            return allOavs.stream().filter(includedOavsSet::contains).toList();
        }
        // When only exclusions are given, they are removed. For example, slice {A, B, C} with
        // exclude {B} gives [A, C].
        if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) {
            return allOavs.stream().filter(oav -> !excludedOavsSet.contains(oav)).toList();
        }
        // When neither set or both sets are non-empty, the projection is ignored and every oav is
        // returned.
        return List.copyOf(allOavs);
    }

    /**
     * Check the authorization for the entity.
     *
     * @param masterSliceDef the master slice definition
     * @throws Exception if the user is not authorized
     */
    private void checkAuth(EntitySliceDefinition masterSliceDef) throws Exception {
        // Authorization runs only when the definition names a non-blank auth service. Otherwise
        // every caller passes.
        String authService = definition.getAuthService();
        if (authService != null && !authService.trim().isEmpty()) {
            // The username is trimmed and upper-cased before it is formatted into the
            // authorization call.
            String username = executionContext.getUser().getUsername().trim().toUpperCase();
            String entity = masterSliceDef.getType() + masterSliceDef.getParameter();
            // The catalogue template is filled with the service, the username and the entity name,
            // built from type plus parameter, then parsed into a Fun.
            Fun authFun = Fun.fromString(String.format(FunCatalogue.ENTITY_AUTHORIZATION_FUN.getFun(),
                    authService, username, entity));
            // The function runs in the execution context, and its result is read as a feedback
            // object.
            TelbetixFeedback funRes = executionContext.executeFun(authFun, TelbetixFeedback.class);
            // Only a first message exactly equal to "OK" grants access. With an empty message
            // list, getFirst throws NoSuchElementException.
            if (!funRes.getMessages().getFirst().getMessage().equals("OK")) {
                // The denial text becomes the exception message.
                throw new Exception(funRes.getMessages().getFirst().getMessage());
            }
        }
    }

    /**
     * Create an entity
     *
     * @param entityContext the entity context
     * @param id            the entity id (id oav)
     * @param rawOavs       the entity raw oavs
     * @return the new entity
     * @throws Exception if something goes wrong
     */
    public Entity create(EntityContext entityContext, String id, Map<String, String> rawOavs) throws Exception {

        // check oavs matching entity definition
        check(entityContext, rawOavs);

        // The id oav definition is needed so that every slice carries the same id oav.
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        // create the list with all slices
        List<EntitySlice> sliceList = new ArrayList<>();
        // Unlike update, every slice is written, including those with a read-only data source.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            // A LinkedHashMap keeps the id oav first, ahead of the slice oavs in definition order.
            LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
            // The id oav is added to every slice, even one whose definition does not list it.
            EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
            oavs.put(definition.getIdOav(), idOav);
            // putIfAbsent stops a raw value for the id oav name from replacing the id built from
            // the id parameter. A missing raw value becomes an empty string.
            for (String oavName : entry.getValue().getOavs().keySet()) {
                // put if absent
                oavs.putIfAbsent(oavName,
                        EntityBuilderManager.createEntityOav(entry.getValue().getOavs().get(oavName),
                                rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
            }
            // The slice code is set to the entity id.
            EntitySlice slice = new EntitySlice();
            slice.setCode(id);
            slice.setOavs(oavs);
            EntitySliceDefinition sliceDefinition = entry.getValue();
            // Each slice gets its own DAO, closed right after the write. A failure leaves the
            // slices written before it in place.
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                // The slice returned by the DAO, not the one built here, is used to assemble the
                // entity.
                sliceList.add(dao.create(executionContext, entityContext, sliceDefinition, slice));
            }
        }
        // Merges the slices returned by the DAOs into the created entity.
        Entity entity = EntityBuilderManager.createEntity(definition, sliceList);
        // The audit event carries no "before" state and the new entity as "after".
        submitEvent(EntityOperation.CREATE, null, entity);
        return entity;
    }

    /**
     * Update an entity
     *
     * @param entityContext the entity context
     * @param id            the entity id (id oav)
     * @param rawOavs       the entity raw oavs
     * @throws Exception if something goes wrong
     */
    public void update(EntityContext entityContext, String id, Map<String, String> rawOavs) throws Exception {
        // check oavs maching entity definition
        check(entityContext, rawOavs);

        // The id oav definition is needed so that every slice carries the same id oav.
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }

        // create the list with all slices
        List<EntitySlice> sliceOldList = new ArrayList<>();
        List<EntitySlice> sliceList = new ArrayList<>();
        // Read-only data sources are skipped, so their slices appear in neither the old list nor
        // the new list.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            EntitySliceDefinition sliceDefinition = entry.getValue();
            // A slice on a read-only data source is neither read nor written.
            if (sliceDefinition.getDataSourceDefinition().isReadOnly()) {
                continue;
            }
            // Every slice oav starts with its raw value, or an empty string when the input lacks
            // it.
            LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
            for (String oavName : entry.getValue().getOavs().keySet()) {
                oavs.put(oavName,
                        EntityBuilderManager.createEntityOav(entry.getValue().getOavs().get(oavName),
                                rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
            }
            // The slice code is set to the entity id.
            EntitySlice slice = new EntitySlice();
            slice.setCode(id);
            slice.setOavs(oavs);
            // Each slice gets its own DAO, closed after its read and write.
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
                EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
                // The current slice is read first, both to choose between create and update and to
                // record the "before" state.
                EntitySlice sliceOld = dao.findById(executionContext, entityContext, sliceDefinition, oavList, idOav);
                // A slice that does not exist yet is created, with the id oav added so the new row
                // can be found by id.
                if (Optional.ofNullable(sliceOld).isEmpty()) {
                    slice.getOavs().put(definition.getIdOav(), idOav);
                    dao.create(executionContext, entityContext, sliceDefinition, slice);
                } else {
                    // An existing slice is updated only with the oavs present in the input. For
                    // example, with slice oavs {ID, NAME, CITY} and input {NAME}, only NAME is
                    // sent.
                    removeSliceOavsNotInRawInput(rawOavs, slice);
                    dao.update(executionContext, entityContext, sliceDefinition, slice);
                }
                // sliceOld is null when the slice had to be created, and it is still added to the
                // old list.
                sliceOldList.add(sliceOld);
                sliceList.add(slice);
            }
        }
        // The old and new entities are rebuilt from the slices of the writable data sources only.
        Entity entityOld = EntityBuilderManager.createEntity(definition, sliceOldList);
        Entity entity = EntityBuilderManager.createEntity(definition, sliceList);
        submitEvent(EntityOperation.UPDATE, entityOld, entity);
    }

    /**
     * Delete an entity
     *
     * @param entityContext the entity context
     * @param id            the entity id (id oav)
     * @throws Exception if something goes wrong
     */
    public void delete(EntityContext entityContext, String id) throws Exception {
        // The id oav definition is needed to build the key used by each slice's read and delete.
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        // One id oav is built and reused to read and delete every slice.
        EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
        List<EntitySlice> sliceOldList = new ArrayList<>();
        // Every slice is deleted, including slices on read-only data sources.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            EntitySliceDefinition sliceDefinition = entry.getValue();
            List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                // Each slice is read before it is deleted, so the audit event can carry the
                // removed state.
                sliceOldList.add(dao.findById(executionContext, entityContext, sliceDefinition, oavList, idOav));
                // The delete runs after the read. A failure leaves the slices handled before it
                // deleted.
                dao.delete(executionContext, entityContext, sliceDefinition, idOav);
            }
        }
        // The audit event carries the removed entity as "before" and nothing as "after".
        submitEvent(EntityOperation.DELETE, EntityBuilderManager.createEntity(definition, sliceOldList), null);
    }


    /**
     * Check for entity oavs
     *
     * @param entityContext the entity context
     * @param rawOavs       the raw entity oavs
     * @throws Exception if something goes wrong
     */
    public void check(EntityContext entityContext, Map<String, String> rawOavs) throws Exception {

        // Checks that every relation oav with a non-blank value points to an existing instance of
        // the referenced entity.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            for (String oavName : entry.getValue().getOavs().keySet()) {
                // The id oav is never checked as a relation.
                if (oavName.equals(definition.getIdOav())) {
                    continue;
                }
                // The oav definition supplies the referenced entity type and parameter.
                OavDefinition oav = entry.getValue().getOavs().get(oavName);
                // Only oavs that reference another entity are checked. Plain oavs pass without
                // validation.
                if (EntityUtils.isEntity(oav)) {
                    // controllo se l'entità è una relazione
                    // se lo è devo controllare che esista un'occorrenza
                    if (rawOavs.get(oavName) != null && !rawOavs.get(oavName).isBlank()) {
                        // The referenced entity's definition is loaded with its own type and
                        // parameter.
                        EntityDefinition entityDef = EntityDefinitionManager.getDefinition(oav.getEntityType(), oav.getEntityParameter(), executionContext);
                        // The existence check targets the first slice of the referenced entity.
                        EntitySliceDefinition entitySliceDef = EntityDefinitionManager.split(entityDef).entrySet().iterator().next().getValue();

                        //we set debug entity definition information in entityContext
                        entityContext.getDebug().setDebugEntity(definition);
                        // The entity and oav under check are recorded on the context's debug
                        // holder. This requires a non-null context and debug object.
                        entityContext.getDebug().setDebugOav(oav);

                        // entity definition is of only one datasource (schema validation)
                        try (AbstractEntityDAO dao = new EntityFactory().create(entityDef.getDataSources().values().iterator().next())) {
                            // The referenced entity's DAO checks the raw value as an id of that
                            // entity. A failure from the DAO propagates out of check.
                            dao.check(executionContext, entityContext, entitySliceDef, EntityBuilderManager.createEntityOav(oav, rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Closes the master DAO created in the constructor.
        if (masterDao != null) {
            masterDao.close();
        }
        // Closes every provider accumulated by findMany and find, and with them the DAOs they
        // wrap.
        for (DataSourceProvider p : providers) {
            p.close();
        }
    }

    /**
     * Returns the full definition, not the per-slice split.
     */
    public EntityDefinition getEntityDefinition() {
        return definition;
    }

    /**
     * Builds the provider class selected by dataSourceProviderType, matched by exact class.
     */
    private DataSourceProvider getDataSourceProviderInstance(EntitySliceDefinition definition, Iterator<EntitySlice> iterator, String oavKey, AbstractEntityDAO dao) throws Exception {
        // Each branch passes the same execution context, slice definition, iterator, key oav name
        // and DAO.
        if (dataSourceProviderType.equals(RedisDataSourceProvider.class)) {
            return new RedisDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
        } else if (dataSourceProviderType.equals(InMemoryDataSourceProvider.class)) {
            return new InMemoryDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
        } else {
            // Any other class, including a subclass of the two known types, is rejected.
            throw new Exception("DataSourceProvider type not recognized");
        }
    }

    /**
     * Takes effect only for providers built after the call.
     */
    public void setDataSourceProviderType(Class<? extends DataSourceProvider> dataSourceProviderType) {
        this.dataSourceProviderType = dataSourceProviderType;
    }

    /**
     * Removes from the slice every oav whose name is absent from the raw input.
     */
    private void removeSliceOavsNotInRawInput(Map<String, String> rawOavs, EntitySlice slice) {
        // Pruning runs only when some slice oav is missing from the input. Removing a key from
        // keySet also drops it from the slice map.
        if (!rawOavs.keySet().containsAll(slice.getOavs().keySet())) {
            slice.getOavs().keySet().removeIf(oavName -> !rawOavs.containsKey(oavName));
        }
    }

    /**
     * Exposes the execution context used by every DAO, authorization call and event.
     */
    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * Builds a business audit event from the before and after entities and publishes it.
     * Publication errors are logged and not rethrown.
     */
    private void submitEvent(EntityOperation operation, Entity before, Entity after) throws IOException, TimeoutException {
        // A new mapper is created per call and used both to convert the entities and to serialize
        // the payload.
        ObjectMapper mapper = new ObjectMapper();

        // The object class is the entity type concatenated with its parameter, without a
        // separator.
        String objClass = definition.getType() + definition.getParameter();
        Long timestamp = System.currentTimeMillis();
        // The event type is the object class, an underscore, then the operation's string form.
        String eventType = objClass + "_" + operation;
        // The event user is the name of the user in the execution context.
        String user = executionContext.getUser().getUsername();
        // The object code comes from the "before" entity when present, otherwise from "after", and
        // stays null when both are null.
        String objCode = null;
        if (Optional.ofNullable(before).isPresent()) {
            objCode = before.getCode();
        } else if (Optional.ofNullable(after).isPresent()) {
            objCode = after.getCode();
        }

        // Each entity is converted into a generic map. A null entity converts to null, so creates
        // and deletes carry only one side.
        TelbetixBusinessAuditData data = new TelbetixBusinessAuditData(
                mapper.convertValue(before, new TypeReference<Map<String, Object>>() {
                }),
                mapper.convertValue(after, new TypeReference<Map<String, Object>>() {
                }),
                new TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData.SUCCESS)
        );

        // Serialization errors propagate to the caller, because this line is outside the try
        // block.
        String dataString = mapper.writeValueAsString(data);

        // A failure to publish only logs its message. The entity operation itself still succeeds.
        try {
            TelbetixBusinessEvent businessEvent = new TelbetixBusinessEvent(eventType, executionContext.getUser().getApp(), user, timestamp, objClass, objCode, dataString);
            EventUtils.submitBusinessEvent(businessEvent);
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            LOGGER.error(e.getMessage());
        }
    }
}
