/*
 * Reads and writes entities whose oavs are spread over several slices, each slice stored through
 * its own data source DAO, and publishes a business audit event after each uncached lookup by id
 * and after each create, update or delete. The constructor splits the definition into slice
 * definitions once; the first slice is the master and is read through the long-lived masterDao.
 * Other slices get a new DAO per call, which is closed at once for lookups and writes and handed
 * to a provider for queries. Queries return an EntityIterator that joins the master iterator with
 * one DataSourceProvider per secondary slice; those providers collect in a field that only close()
 * releases. Lookups, queries and writes first run the optional authorization function, and create
 * and update also validate entity-reference oavs through check.
 */
package com.telbetix.kokos.entities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.DataSourceProvider;
import com.telbetix.kokos.entities.dao.InMemoryDataSourceProvider;
import com.telbetix.kokos.entities.dao.RedisDataSourceProvider;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AutoCloseable so try-with-resources closes the master DAO and every query provider;
 * one instance serves a single entity type and parameter.
 */
public class EntityManager implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityManager.class.getName());
    private final ExecutionContext executionContext;
    private final EntityDefinition definition;
    /**
     * Slice definitions produced by EntityDefinitionManager.split; the methods below take the
     * first entry in iteration order as the master slice, and the query methods skip null keys.
     */
    private final Map<String, EntitySliceDefinition> definitions;
    private final AbstractEntityDAO masterDao;
    /**
     * Providers from every findMany and find call accumulate here and are never removed, so they
     * stay open until close().
     */
    private final List<DataSourceProvider> providers = new ArrayList<>();
    /**
     * Defaults to RedisDataSourceProvider; getDataSourceProviderInstance accepts only this class
     * or InMemoryDataSourceProvider.
     */
    private Class<? extends DataSourceProvider> dataSourceProviderType = RedisDataSourceProvider.class;

    /**
     * Resolves the definition, splits it into slices and opens the master DAO on the first data
     * source in the definition's map; an empty data source map makes next() throw
     * NoSuchElementException.
     */
    public EntityManager(ExecutionContext executionContext, String entityType, String entityParameter) throws Exception {
        EntityDefinition definition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);

        this.executionContext = executionContext;
        this.definition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);
        this.definitions = EntityDefinitionManager.split(definition);
        this.masterDao = new EntityFactory().create(definition.getDataSources().values().iterator().next());
    }

    public Entity findById(EntityContext entityContext, String id) throws Exception {
        Map<String, Entity> cache = entityContext.getCache();
        // The cache key joins type, parameter and id with semicolons, e.g. type CUST, parameter 01
        // and id 42 give CUST;01;42, so the same id under another type or parameter does not
        // collide.
        String tpk = definition.getType() + ";" + definition.getParameter() + ";" + id;
        // A hit returns before checkAuth and submitEvent, so cached reads make no authorization
        // call and publish no event; a key mapped to null means an earlier lookup found nothing.
        if (cache != null && cache.containsKey(tpk)) {
            System.out.println("Entity found in cache: " + tpk);
            if (cache.get(tpk) == null) {
                throw new Exception("Entity " + definition.getType() + definition.getParameter() + " " + id + " not found");
            }
            return cache.get(tpk);
        }
        // id oav definition
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        List<EntitySlice> slices = new ArrayList<>();
        // identify master datasource
        EntitySliceDefinition masterSliceDef = definitions.entrySet().iterator().next().getValue();

        checkAuth(masterSliceDef);

        EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
        // retrieve master slice
        EntitySlice slice = masterDao.findById(executionContext, entityContext, masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()), idOav);
        // The master read asks for every oav of the master slice; a missing master slice is the
        // only case treated as not found.
        if (slice == null) {
            if (cache != null) {
                // A null value is cached under the key, so a later lookup finds the key and
                // throws "not found" again without reading the data source.
                cache.put(tpk, null);
            }
            throw new Exception("Entity " + masterSliceDef.getType() + masterSliceDef.getParameter() + " " + id + " not found");
        }
        slices.add(slice);
        // retrieve slices list
        List<EntitySliceDefinition> secondaryDefinitions = new ArrayList<>(definitions.values());
        // Index 0 is the master already read; values() iterates in the same order as entrySet(),
        // so starting at 1 reads each secondary slice once. A null secondary result is still added
        // to the list passed to createEntity.
        for (int i = 1; i < secondaryDefinitions.size(); i++) {
            EntitySliceDefinition sliceDefinition = secondaryDefinitions.get(i);
            // Secondary DAOs are opened per slice and closed by try-with-resources, unlike
            // masterDao, which stays open until close().
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                EntitySlice e = dao.findById(executionContext, entityContext, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), idOav);
                slices.add(e);
            }
        }
        Entity resultEntity = EntityBuilderManager.createEntity(definition, slices);
        if (cache != null) {
            // Only fully assembled entities are cached, so a repeat call with the same context
            // returns the same Entity instance.
            cache.put(tpk, resultEntity);
        }
        // The found entity goes in the before position of the audit event, and after is left null.
        submitEvent(EntityOperation.FIND_BY_ID, resultEntity, null);
        return resultEntity;
    }

    public Iterator<Entity> findMany(EntityContext entityContext, List<String> ids, List<RawOrderByModel> orderByOavs, List<ProjectionModel> projectOavs) throws Exception {
        List<EntityOav> oavs = new ArrayList<>();
        // prepare ids oavs
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                // id oav definition
                OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());

                // The id oav definition is looked up again for each id, so a missing id oav fails
                // on the first id.
                if (idOavDefinition == null) {
                    throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
                }

                oavs.add(EntityBuilderManager.createEntityOav(idOavDefinition, id));
            }
        } else {
            // A null or empty id list returns an empty iterator before any authorization check or
            // data source access.
            return Collections.emptyIterator();
        }

        // Order-by is stored on the caller's context, both raw and resolved against the full
        // entity definition, so the master DAO sees it through entityContext.
        if (entityContext != null && orderByOavs != null) {
            entityContext.setRawOrderByOavs(orderByOavs);
            entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(definition, orderByOavs));
        }

        // identify master datasource
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();

        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);

        checkAuth(masterSliceDef);

        // Both sets start empty, so without a projection the master keeps all its oavs.
        Set<String> includedOavsSet = new HashSet<>();
        Set<String> excludedOavsSet = new HashSet<>();
        if (entityContext != null && projectOavs != null) {
            entityContext.setProjectionOavs(projectOavs);
            includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
        }
        // A LinkedHashSet keeps the slice definition's oav order while allowing retainAll and
        // removeAll. Example: master oavs ID, NAME, CITY with only NAME and CITY included leave
        // NAME, CITY; with only CITY excluded they leave ID, NAME.
        Set<String> masterOavs = new LinkedHashSet<>(masterSliceDef.getOavs().keySet());
        // if the includedOavsSet is not empty, then I need to filter only the included oavs
        if (entityContext != null && projectOavs != null) {
            if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
                // retainAll and removeAll change a copy of the key set of the slice definition, so
                // the projection applies to this call only; only one of the two kinds of
                // projection is applied, and a mix of included and excluded oavs leaves the oav
                // list untouched.
                masterOavs.retainAll(includedOavsSet);
            }
            // if the includedOavsSet is empty, then all included except those in the excludedOavsSet
            else if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) {
                masterOavs.removeAll(excludedOavsSet);
            }
        }

        // The master DAO receives the caller's entityContext and the id oavs; secondary slices
        // below are asked for all their oavs, because the projection here trims only the master
        // list.
        Iterator<EntitySlice> masterIterator = masterDao.findMany(executionContext, entityContext, masterSliceDef, List.copyOf(masterOavs), oavs);
        // create slices iterators
        List<DataSourceProvider> queryProviders = new ArrayList<>();
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            // exclude master slice definition and null keys
            if (entry.getKey() != null && !entry.getKey().equals(masterSliceDefKey)) {
                EntitySliceDefinition sliceDefinition = entry.getValue();
                // This DAO is not closed here; it is passed to the provider together with its
                // iterator.
                AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());

                Iterator<EntitySlice> it = dao.findMany(executionContext, entityContext, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), oavs);
                // Each secondary slice iterator is wrapped in a provider kept in providers, which
                // close() releases; the iterator joins only this query's providers.
                DataSourceProvider provider = getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
                // Each provider goes both into the shared list that close() walks and into this
                // query's list for the iterator.
                providers.add(provider);
                queryProviders.add(provider);
            }
        }
        // findMany sets no filters itself and passes false as the slice-filter flag.
        return new EntityIterator(definition, masterIterator, queryProviders, entityContext, false);
    }

    /**
     * Passes null filters and order-by, so the context keeps whatever filter and order-by lists it
     * already holds, and the per-slice split reads those.
     */
    public Iterator<Entity> find(EntityContext entityContext) throws Exception {
        return find(entityContext, null, null);
    }

    /**
     * Filters and order-by are resolved against the whole entity and then split per slice, so each
     * data source receives only conditions on oavs it stores.
     */
    public Iterator<Entity> find(EntityContext entityContext, List<RawFilterModel> filters, List<RawOrderByModel> orderByOavs) throws Exception {
        // identify master datasource
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);
        checkAuth(masterSliceDef);
        // With filters null the context keeps its current filters. The split below dereferences
        // entityContext in every case, so it must not be null.
        if (entityContext != null && filters != null) {
            entityContext.setRawFilters(filters);
            entityContext.setFilters(FilterModel.fromRawFilters(definition, filters));
        }
        if (entityContext != null && orderByOavs != null) {
            entityContext.setRawOrderByOavs(orderByOavs);
            entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(definition, orderByOavs));
        }
        Map<String, EntityContext> sliceEntityContexts = new HashMap<>();
        boolean hasFiltersOnSlices = false;
        // Each slice gets its own context holding only the filters and order-bys on oavs it
        // defines. Example: master defines ID, NAME and a secondary defines ID, CITY; a filter on
        // CITY goes only to the secondary and sets hasFiltersOnSlices, a filter on NAME goes only
        // to the master, and a filter on ID goes to both and also sets the flag.
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            if (entry.getKey() != null) {
                EntitySliceDefinition sliceDefinition = entry.getValue();
                EntityContext sliceEntityContext = new EntityContext();
                List<FilterModel> sliceFilterModel = new ArrayList<>();
                for (FilterModel f : entityContext.getFilters()) {
                    if (sliceDefinition.getOavs().containsKey(f.getOav())) {
                        sliceFilterModel.add(f);
                        if (!entry.getKey().equals(masterSliceDefKey)) {
                            hasFiltersOnSlices = true;
                        }
                    }
                }
                List<OrderByModel> sliceOrderByModel = new ArrayList<>();
                for (OrderByModel ob : entityContext.getOrderByOavs()) {
                    if (sliceDefinition.getOavs().containsKey(ob.getOav())) {
                        sliceOrderByModel.add(ob);
                    }
                }
                sliceEntityContext.setFilters(sliceFilterModel);
                sliceEntityContext.setOrderByOavs(sliceOrderByModel);
                sliceEntityContexts.put(entry.getKey(), sliceEntityContext);
            }
        }
        // Only the master query uses its per-slice context, so filtering and ordering on master
        // oavs are handed to the master data source.
        Iterator<EntitySlice> masterIterator = masterDao.find(executionContext, sliceEntityContexts.get(masterSliceDefKey), masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()));
        // create slices iterators
        List<DataSourceProvider> queryProviders = new ArrayList<>();
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            // exclude master slice definition and null keys
            if (entry.getKey() != null && !entry.getKey().equals(masterSliceDefKey)) {
                EntitySliceDefinition sliceDefinition = entry.getValue();
                AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());

                // Secondary slices are read with a fresh EntityContext that carries no filters or
                // order-by; the flag passed to EntityIterator records whether any filter fell on
                // them.
                Iterator<EntitySlice> it = dao.find(executionContext, new EntityContext(), sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()));
                DataSourceProvider provider = getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
                providers.add(provider);
                queryProviders.add(provider);
            }
        }
        return new EntityIterator(definition, masterIterator, queryProviders, entityContext, hasFiltersOnSlices);
    }

    /**
     * Same flow as the three-argument find, plus a projection that trims the oav lists sent to the
     * master and to every secondary slice.
     */
    public Iterator<Entity> find(EntityContext entityContext, List<RawFilterModel> filters, List<RawOrderByModel> orderByOavs, List<ProjectionModel> projectOavs) throws Exception {
        // identify master datasource
        String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
        EntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);
        checkAuth(masterSliceDef);
        if (entityContext != null && filters != null) {
            entityContext.setRawFilters(filters);
            entityContext.setFilters(FilterModel.fromRawFilters(definition, filters));
        }
        if (entityContext != null && orderByOavs != null) {
            entityContext.setRawOrderByOavs(orderByOavs);
            entityContext.setOrderByOavs(OrderByModel.fromRawOrderBy(definition, orderByOavs));
        }
        Set<String> includedOavsSet = new HashSet<>();
        Set<String> excludedOavsSet = new HashSet<>();
        // The projection is recorded on the caller's context and the included and excluded names
        // are read from it; with projectOavs null both sets stay empty and nothing is trimmed.
        if (entityContext != null && projectOavs != null) {
            entityContext.setProjectionOavs(projectOavs);
            includedOavsSet = ProjectionModel.getIncludedOavsSet(projectOavs);
            excludedOavsSet = ProjectionModel.getExcludedOavsSet(projectOavs);
        }
        Map<String, EntityContext> sliceEntityContexts = new HashMap<>();
        boolean hasFiltersOnSlices = false;
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            if (entry.getKey() != null) {
                EntitySliceDefinition sliceDefinition = entry.getValue();
                EntityContext sliceEntityContext = new EntityContext();
                List<FilterModel> sliceFilterModel = new ArrayList<>();
                for (FilterModel f : entityContext.getFilters()) {
                    if (sliceDefinition.getOavs().containsKey(f.getOav())) {
                        sliceFilterModel.add(f);
                        if (!entry.getKey().equals(masterSliceDefKey)) {
                            hasFiltersOnSlices = true;
                        }
                    }
                }
                List<OrderByModel> sliceOrderByModel = new ArrayList<>();
                for (OrderByModel ob : entityContext.getOrderByOavs()) {
                    if (sliceDefinition.getOavs().containsKey(ob.getOav())) {
                        sliceOrderByModel.add(ob);
                    }
                }
                sliceEntityContext.setFilters(sliceFilterModel);
                sliceEntityContext.setOrderByOavs(sliceOrderByModel);
                // Every slice context carries the full projection list, though only the master's
                // context reaches a DAO.
                sliceEntityContext.setProjectionOavs(projectOavs);
                sliceEntityContexts.put(entry.getKey(), sliceEntityContext);
            }
        }
        // Example: master oavs ID, NAME, CITY and a projection that includes only ID and NAME
        // query the master for ID, NAME; a projection that both includes and excludes names leaves
        // all three.
        Set<String> masterOavs = new LinkedHashSet<>(masterSliceDef.getOavs().keySet());
        if (entityContext != null && projectOavs != null) {
            // if the includedOavsSet is not empty, then I need to filter only the included oavs
            if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
                masterOavs.retainAll(includedOavsSet);
            }
            // if the includedOavsSet is empty, then all included except those in the excludedOavsSet
            else if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) {
                masterOavs.removeAll(excludedOavsSet);
            }
        }
        Iterator<EntitySlice> masterIterator = masterDao.find(executionContext, sliceEntityContexts.get(masterSliceDefKey), masterSliceDef, List.copyOf(masterOavs));
        // create slices iterators
        List<DataSourceProvider> queryProviders = new ArrayList<>();
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            // exclude master slice definition and null keys
            if (entry.getKey() != null && !entry.getKey().equals(masterSliceDefKey)) {
                EntitySliceDefinition sliceDefinition = entry.getValue();
                AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
                // Each secondary slice works on its own copy of its oav names, so trimming one
                // slice leaves its definition and the other slices untouched.
                Set<String> sliceOavs = new LinkedHashSet<>(sliceDefinition.getOavs().keySet());
                if (entityContext != null && projectOavs != null) {
                    // if the includedOavsSet is not empty, then I need to filter only the included oavs
                    if (!includedOavsSet.isEmpty() && excludedOavsSet.isEmpty()) {
                        // The projection is applied to each secondary slice's oav list as well, so
                        // a slice whose oavs are all excluded is queried with an empty oav list.
                        sliceOavs.retainAll(includedOavsSet);
                    }
                    // if the includedOavsSet is empty, then all included except those in the excludedOavsSet
                    else if (includedOavsSet.isEmpty() && !excludedOavsSet.isEmpty()) {
                        sliceOavs.removeAll(excludedOavsSet);
                    }
                }
                Iterator<EntitySlice> it = dao.find(executionContext, new EntityContext(), sliceDefinition, List.copyOf(sliceOavs));
                DataSourceProvider provider = getDataSourceProviderInstance(sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
                providers.add(provider);
                queryProviders.add(provider);
            }
        }
        return new EntityIterator(definition, masterIterator, queryProviders, entityContext, hasFiltersOnSlices);
    }

    /**
     * Runs only when the definition names a non-blank auth service. The function text comes from
     * formatting the catalogue template with the service, the trimmed upper-cased user name (e.g.
     * " ab " becomes AB) and the entity type plus parameter.
     */
    private void checkAuth(EntitySliceDefinition masterSliceDef) throws Exception {
        // check auth
        if (definition.getAuthService() != null && !definition.getAuthService().trim().isEmpty()) {
            final String user = executionContext.getUser().getUsername().trim().toUpperCase();
            final String entity = masterSliceDef.getType() + masterSliceDef.getParameter();
            Fun authFun = Fun.fromString(String.format(FunCatalogue.ENTITY_AUTHORIZATION_FUN.getFun(), definition.getAuthService(), user, entity));
            // The feedback's first message must be exactly OK; any other text is thrown as the
            // exception message.
            TelbetixFeedback funRes = executionContext.executeFun(authFun, TelbetixFeedback.class);
            // check response
            if (!funRes.getMessages().getFirst().getMessage().equals("OK")) {
                throw new Exception(funRes.getMessages().getFirst().getMessage());
            }
        }
    }

    /**
     * Writes one slice per slice definition, read-only data sources included, and returns the
     * entity assembled from what each DAO's create returns.
     */
    public Entity create(EntityContext entityContext, String id, Map<String, String> rawOavs) throws Exception {
        // Authorization is checked against the first slice definition, then entity-reference
        // values in rawOavs are validated before any write.
        checkAuth(definitions.values().iterator().next());
        check(entityContext, rawOavs);
        // id oav definition
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        List<EntitySlice> sliceList = new ArrayList<>();
        // create slices
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
            // add id oav
            EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
            // Example: id 42 with rawOavs holding 7 for the id oav still stores 42 in every slice,
            // because the loop below cannot overwrite this entry; oavs missing from rawOavs are
            // stored as empty strings.
            oavs.put(definition.getIdOav(), idOav);
            // build oavs from raw input
            for (String oavName : entry.getValue().getOavs().keySet()) {
                // id oav was already added at the begin
                // addIfAbsent, perché l'id oav ha sempre precedenza
                oavs.putIfAbsent(oavName,
                        EntityBuilderManager.createEntityOav(entry.getValue().getOavs().get(oavName), rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
            }
            // build entity slice object
            EntitySlice slice = new EntitySlice();
            // The slice code is set to the id string as well as the id oav.
            slice.setCode(id);
            slice.setOavs(oavs);
            // save on datasource
            EntitySliceDefinition sliceDefinition = entry.getValue();
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                // Each slice is created and its DAO closed before the next; a failure on a later
                // slice throws after earlier slices were written and before any event is sent.
                sliceList.add(dao.create(executionContext, entityContext, sliceDefinition, slice));
            }
        }
        Entity entity = EntityBuilderManager.createEntity(definition, sliceList);
        // A create event has no before state; the new entity is the after state.
        submitEvent(EntityOperation.CREATE, null, entity);
        return entity;
    }

    /**
     * Updates or creates the slice on each writable data source and publishes an UPDATE event with
     * old and new states; slices on read-only data sources are neither written nor included in
     * either state.
     */
    public void update(EntityContext entityContext, String id, Map<String, String> rawOavs) throws Exception {
        checkAuth(definitions.values().iterator().next());
        check(entityContext, rawOavs);
        // id oav definition
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        List<EntitySlice> sliceOldList = new ArrayList<>();
        List<EntitySlice> sliceList = new ArrayList<>();
        // update slices
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            EntitySliceDefinition sliceDefinition = entry.getValue();
            if (!sliceDefinition.getDataSourceDefinition().isReadOnly()) {
                LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
                // build oavs from raw input
                for (String oavName : entry.getValue().getOavs().keySet()) {
                    // Every slice oav is built here, with missing inputs as empty strings; this
                    // full set is written only when the slice does not exist yet.
                    oavs.put(oavName,
                            EntityBuilderManager.createEntityOav(entry.getValue().getOavs().get(oavName), rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
                }
                // build entity slice object
                EntitySlice slice = new EntitySlice();
                slice.setCode(id);
                slice.setOavs(oavs);
                // save on datasource
                try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                    List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
                    EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
                    // slice old value for audit
                    EntitySlice sliceOld = dao.findById(executionContext, entityContext, sliceDefinition, oavList, idOav);
                    if (Optional.ofNullable(sliceOld).isEmpty()) {
                        dao.create(executionContext, entityContext, sliceDefinition, slice);
                    } else {
                        // For an existing slice only the oavs present in rawOavs are sent.
                        // Example: slice oavs ID, NAME, CITY with rawOavs holding only NAME send
                        // NAME alone rather than an empty CITY.
                        removeSliceOavsNotInRawInput(rawOavs, slice);
                        dao.update(executionContext, entityContext, sliceDefinition, slice);
                    }
                    sliceOldList.add(sliceOld);
                    // The after state records the slice object just written, pruned for an
                    // existing slice, so the event shows only the oavs that were sent.
                    sliceList.add(slice);
                }
            }
        }
        Entity entityOld = EntityBuilderManager.createEntity(definition, sliceOldList);
        Entity entity = EntityBuilderManager.createEntity(definition, sliceList);
        submitEvent(EntityOperation.UPDATE, entityOld, entity);
    }

    /**
     * Deletes the entity in every slice, read-only data sources included, reading each slice first
     * for the audit event.
     */
    public void delete(EntityContext entityContext, String id) throws Exception {
        checkAuth(definitions.values().iterator().next());
        // id oav definition
        OavDefinition idOavDefinition = definition.getOavs().get(definition.getIdOav());
        if (idOavDefinition == null) {
            throw new Exception("Id oav for entity " + definition.getType() + definition.getParameter() + " not found");
        }
        EntityOav idOav = EntityBuilderManager.createEntityOav(idOavDefinition, id);
        // delete slices
        List<EntitySlice> sliceOldList = new ArrayList<>();
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            EntitySliceDefinition sliceDefinition = entry.getValue();
            List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
            try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition())) {
                // The read and the delete use the same DAO; a slice that does not exist
                // contributes null to the before state.
                sliceOldList.add(dao.findById(executionContext, entityContext, sliceDefinition, oavList, idOav));
                dao.delete(executionContext, entityContext, sliceDefinition, idOav);
            }
        }
        submitEvent(EntityOperation.DELETE, EntityBuilderManager.createEntity(definition, sliceOldList), null);
    }

    /**
     * Validates each non-blank entity-reference value in rawOavs by loading the referenced
     * entity's definition, taking its first slice and first data source, and letting that DAO
     * check the value. An oav defined in several slices is checked once per slice, and
     * entityContext must return a non-null debug object, which is filled with the current entity
     * and oav before each check.
     */
    public void check(EntityContext entityContext, Map<String, String> rawOavs) throws Exception {
        for (Map.Entry<String, EntitySliceDefinition> entry : definitions.entrySet()) {
            for (String oavName : entry.getValue().getOavs().keySet()) {
                // the id oav is excluded from the check
                if (!oavName.equals(definition.getIdOav())) {
                    OavDefinition oav = entry.getValue().getOavs().get(oavName);
                    if (EntityUtils.isEntity(oav)) {
                        if (rawOavs.get(oavName) != null && !rawOavs.get(oavName).isBlank()) {
                            EntityDefinition entityDef = EntityDefinitionManager.getDefinition(oav.getEntityType(), oav.getEntityParameter(), executionContext);
                            EntitySliceDefinition entitySliceDef = EntityDefinitionManager.split(entityDef).entrySet().iterator().next().getValue();

                            entityContext.getDebug().setDebugEntity(this.definition);
                            entityContext.getDebug().setDebugOav(oav);

                            try (AbstractEntityDAO dao = new EntityFactory().create(entityDef.getDataSources().values().iterator().next())) {
                                dao.check(executionContext, entityContext, entitySliceDef, EntityBuilderManager.createEntityOav(oav, rawOavs.get(oavName) == null ? "" : rawOavs.get(oavName)));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        // The master DAO is closed first, then the providers from every query since construction.
        if (masterDao != null) {
            masterDao.close();
        }
        for (DataSourceProvider p : providers) {
            p.close();
        }
    }

    public EntityDefinition getEntityDefinition() {
        return this.definition;
    }

    /**
     * Matches the provider class by exact equality, so subclasses of the two supported providers
     * fall through to the exception.
     */
    private DataSourceProvider getDataSourceProviderInstance(EntitySliceDefinition definition, Iterator<EntitySlice> iterator, String oavKey, AbstractEntityDAO dao) throws Exception {
        if (dataSourceProviderType.equals(RedisDataSourceProvider.class)) {
            return new RedisDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
        } else if (dataSourceProviderType.equals(InMemoryDataSourceProvider.class)) {
            return new InMemoryDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
        }
        throw new Exception("DataSourceProvider type not recognized");
    }

    /**
     * Affects only providers built by later find and findMany calls; providers already created
     * keep their type.
     */
    public void setDataSourceProviderType(Class<? extends DataSourceProvider> dataSourceProviderType) {
        this.dataSourceProviderType = dataSourceProviderType;
    }

    private void removeSliceOavsNotInRawInput(Map<String, String> rawOavs, EntitySlice slice) {
        // Pruning happens only when some oav of the slice is missing from the input; those names
        // are removed from the slice.
        if (!rawOavs.keySet().containsAll(slice.getOavs().keySet())) {
            // keySet is a live view, so removeIf drops entries from the slice's own oav map; any
            // oav, the id oav included, is dropped when rawOavs lacks its name.
            slice.getOavs().keySet().removeIf(oavName -> !rawOavs.containsKey(oavName));
        }
    }

    public ExecutionContext getExecutionContext() {
        return this.executionContext;
    }

    /**
     * Builds and publishes a business audit event whose type is the entity type plus parameter
     * joined to the operation with an underscore, e.g. CUST01_UPDATE; the object code comes from
     * before when present, otherwise from after.
     */
    private void submitEvent(EntityOperation operation, Entity before, Entity after) throws IOException, TimeoutException {
        ObjectMapper mapper = new ObjectMapper();
        String objClass = this.definition.getType() + this.definition.getParameter();
        Long timestamp = System.currentTimeMillis();
        String eventType = objClass + "_" + operation;
        String user = this.executionContext.getUser().getUsername();
        String objCode = null;
        if (Optional.ofNullable(before).isPresent()) {
            objCode = before.getCode();
        } else if (Optional.ofNullable(after).isPresent()) {
            objCode = after.getCode();
        }

        // Jackson's convertValue returns null for a null entity, so the missing side of a create
        // or delete becomes a null map.
        TelbetixBusinessAuditData data = new TelbetixBusinessAuditData(
                mapper.convertValue(before, new TypeReference<Map<String, Object>>() {}),
                mapper.convertValue(after, new TypeReference<Map<String, Object>>() {}),
                new TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData.SUCCESS)
        );
        // A serialization failure here reaches the caller, while anything thrown while building or
        // submitting the event below is only logged, so a failed submission does not fail the
        // operation.
        String dataString = mapper.writeValueAsString(data);
        try {
            TelbetixBusinessEvent businessEvent = new TelbetixBusinessEvent(eventType, this.executionContext.getUser().getApp(), user, timestamp, objClass, objCode, dataString);
            EventUtils.submitBusinessEvent(businessEvent);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }
}
