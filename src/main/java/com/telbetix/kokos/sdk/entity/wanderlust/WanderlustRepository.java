/*
 * Stores and reads entities whose OAVs are split across several slices, each slice kept on its own
 * data source; the first entry of the split definition is treated as the master slice. For
 * queries, buildQueryPlan decides what runs on the data sources and what runs in memory.
 * executeDataSourceQuery then opens one slice repository for the master and one for each secondary
 * slice, wraps the secondary results in DataSourceProviders, and returns an EntityIterator that
 * joins them lazily. Those repositories and providers stay in thread-local lists until close()
 * releases them. findById, save, deleteById and updateById instead open a short-lived repository
 * per slice in try-with-resources; the three writes publish a business audit event, and save and
 * update first validate entity references through check.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOperation;
import com.telbetix.kokos.sdk.entity.model.OavFieldAccessor;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.query.QueryEngine;
import com.telbetix.kokos.sdk.entity.query.QueryPlan;
import com.telbetix.kokos.sdk.entity.repository.EntityMerger;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.repository.UpdateOptions;
import com.telbetix.kokos.sdk.entity.repository.UpdateStrategy;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDataOavDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.EntityUtils;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditData;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditDataMeta;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of EntityRepository for Wanderlust entities
 */
public class WanderlustRepository extends EntityRepository<Entity> {
	private static final Logger LOGGER = LoggerFactory.getLogger(WanderlustRepository.class);

	/**
	 * Master slice repository opened by executeDataSourceQuery on this thread; it is kept open
	 * while the result is iterated and is closed and removed by close(). It holds a single
	 * reference at a time.
	 */
	private final ThreadLocal<WanderlustSliceRepository> masterDAO = new ThreadLocal<>();

	/**
	 * Secondary slice repositories opened by queries on this thread; the list grows with every
	 * query until close() closes them all and removes the list.
	 */
	private final ThreadLocal<List<WanderlustSliceRepository>> sliceDAOs = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * The providers of the current thread's queries, closed in close(); each query joins only
	 * its own providers.
	 */
	private final ThreadLocal<List<DataSourceProvider>> providers = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * Selects which DataSourceProvider class getDataSourceProviderInstance builds for secondary
	 * slices; Redis by default. Any class other than the two handled there makes
	 * executeDataSourceQuery fail.
	 */
	private Class<? extends DataSourceProvider> dataSourceProviderType = RedisDataSourceProvider.class;

	/**
	 * Decides which parts of the query run on the data sources and which run in memory on the joined entities. Filters and order by on
	 * OAVs of the master slice only are executed on the data sources; otherwise filtering, sorting and pagination are done after the join.
	 */
	@Override
	protected QueryPlan<Entity> buildQueryPlan(EntityRepositoryContext context, EntityQuery query) {
		// Strip projections: the data sources need the full records to rebuild entities.
		EntityQuery dataSourceQuery = query.withoutProjections();
		// Pagination stays in dataSourceQuery here, and sliceQuery then hands it to the master
		// slice query only.
		if (query.getFilters().isEmpty() && query.getOrderByConditions().isEmpty()) {
			// No filters, no order: the data sources suffice.
			return QueryPlan.allOnDataSource(dataSourceQuery);
		}

		// The master slice only exposes its own OAVs: filter/order by secondary
		// slices must be applied on the Entity objects assembled after the join.
		Set<String> masterOavs = masterSliceOavs(context);

		// One filter on a non-master OAV is enough to move filtering after the join, and then
		// engine.filter receives the whole filter list. For example, with "name" on the master and
		// "city" on a secondary slice, filters on both are re-applied in memory, including the one
		// on "name".
		boolean filterAfterJoin = !query.getFilters().isEmpty()
				&& (masterOavs == null || query.getFilters().stream().anyMatch(filter -> !masterOavs.contains(filter.getOav())));

		// Only the conditions on non-master OAVs are collected here, and they serve only as a
		// flag; the engine is later given every order-by condition.
		List<OrderByModel> orderByAfterJoin = query.getOrderByConditions().stream()
				.filter(orderBy -> masterOavs == null || !masterOavs.contains(orderBy.getOav()))
				.toList();
		boolean sortAfterJoin = !orderByAfterJoin.isEmpty();

		if (!filterAfterJoin && !sortAfterJoin) {
			// Filter and order by are entirely on the master slice: all on the data source.
			return QueryPlan.allOnDataSource(dataSourceQuery);
		}

		// Mixed case: the in-memory engine filters/sorts/paginates the joined set.
		QueryEngine.Builder<Entity> engine = QueryEngine.builder();
		if (filterAfterJoin) {
			engine.filter(query.getFilters());
		}
		// Derived from all order-by conditions plus the id OAV, and shared by the sort and the
		// pagination steps so that pages are cut in the same order the engine sorted.
		List<OrderByModel> sortKeys = PaginationModel.resolveSortKeys(query.getOrderByConditions(), context.getIdOav());
		// Even when ordering alone could run on the data sources, in-memory paging needs the
		// joined set sorted first.
		if (sortAfterJoin || query.getPagination() != null) {
			engine.sort(sortKeys);
		}
		if (query.getPagination() != null) {
			engine.pagination(sortKeys, query.getPagination());
		}
		// Pagination is removed from the data-source query so the data sources return every
		// matching record; otherwise the engine would page an already-paged result. Filters and
		// order by still go down, and sliceQuery narrows them per slice.
		return new QueryPlan<>(dataSourceQuery.withoutPagination(), engine.build());
	}

	/**
	 * The OAVs declared by the entity master slice. Null if the entity definition is not resolvable: then filters and order by are applied
	 * after the join.
	 */
	private Set<String> masterSliceOavs(EntityRepositoryContext context) {
		// The first entry of the split map is the master slice, matching executeDataSourceQuery.
		// Any exception, an empty map included, yields null, and the caller then treats every
		// filter and order by as post-join.
		try {
			WanderlustEntityDefinition definition = Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());
			Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition, context.getExecutionContext());
			return Set.copyOf(definitions.values().iterator().next().getOavs().keySet());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Applies the projection by filtering each entity internal map. The elements are returned unchanged when there are no projections or
	 * when both included and excluded OAVs are given.
	 */
	@Override
	protected Iterator<Entity> project(Iterator<Entity> elements, List<ProjectionModel> projections) {
		Set<String> included = ProjectionModel.getIncludedOavsSet(projections);
		Set<String> excluded = ProjectionModel.getExcludedOavsSet(projections);
		// True when exactly one of the two sets is non-empty: included {a,b} with excluded {}
		// keeps only a and b, while excluded {c} alone drops c. Each entity is changed in place at
		// the moment it is pulled from the iterator.
		if (included.isEmpty() != excluded.isEmpty()) {
			return new Iterator<>() {
				@Override
				public boolean hasNext() {
					return elements.hasNext();
				}

				@Override
				public Entity next() {
					Entity entity = elements.next();
					if (included.isEmpty()) {
						// Removing keys through the key-set view also removes the matching entries
						// from the map returned by getOavs.
						entity.getOavs().keySet().removeAll(excluded);
					} else {
						entity.getOavs().keySet().retainAll(included);
					}
					return entity;
				}
			};
		}
		return elements;
	}

	/**
	 * Builds one query per slice with sliceQuery and starts every slice read before the returned
	 * result is iterated. The joining itself happens later, inside EntityIterator.
	 */
	@Override
	protected FindResult<Entity> executeDataSourceQuery(EntityRepositoryContext entityContext, EntityQuery dataSourceQuery)
			throws RepositoryException {
		try {
			// Definitions using entity class
			WanderlustEntityDefinition definition = Entity.getDefinition(entityContext.getEntityClass(), entityContext.getExecutionContext());

			// Use datasource entity slice definitions
			Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition, entityContext.getExecutionContext());

			// The first one in the definitions map is the master slice.
			String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
			// The master repository below is created from the first data source definition of the
			// whole data definition, while this slice definition supplies the query and OAV list.
			WanderlustEntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);
			Set<String> masterOavs = masterSliceDef.getOavs().keySet();

			// The master repository stays open while the result is iterated and is closed in close()
			WanderlustSliceRepository masterRepository = new WanderlustSliceRepositoryFactory()
					.create(definition.getDataDefinition().getDataSourceDefinitions().values().iterator().next());
			// Registered before find runs, so close() still releases the repository if find
			// throws.
			masterDAO.set(masterRepository);
			FindResult<EntitySlice> masterResult = masterRepository.find(entityContext.getExecutionContext(),
					sliceQuery(masterSliceDef, dataSourceQuery, true, masterOavs), masterSliceDef,
					List.copyOf(masterSliceDef.getOavs().keySet()));
			Iterator<EntitySlice> masterIterator = masterResult.iterator();

			// The thread-local list collects repositories for close(), while requestProviders is
			// local so this query's EntityIterator joins only the providers it created here.
			List<WanderlustSliceRepository> requestSliceDAOs = sliceDAOs.get();
			List<DataSourceProvider> requestProviders = new ArrayList<>();
			for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
				// Skips the master entry and any entry with a null key; every other slice gets its
				// own repository, query and provider.
				if (entry.getKey() != null && !entry.getKey().equals(masterSliceDefKey)) {
					WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
					WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
							.create(sliceDefinition.getDataSourceDefinition());
					requestSliceDAOs.add(dao);
					Iterator<EntitySlice> it = dao.find(entityContext.getExecutionContext(),
							sliceQuery(sliceDefinition, dataSourceQuery, false, masterOavs), sliceDefinition,
							List.copyOf(sliceDefinition.getOavs().keySet())).iterator();
					// The provider receives the slice's iterator, its key OAV and its repository;
					// which implementation is built depends on dataSourceProviderType.
					DataSourceProvider provider = getDataSourceProviderInstance(entityContext.getExecutionContext(), sliceDefinition, it,
							sliceDefinition.getKeyOav(), dao);
					// Added to the thread-local list as well, so close() closes it after
					// iteration.
					providers.get().add(provider);
					requestProviders.add(provider);
				}
			}
			// The EntityIterator joins the main entity slice returned by the Iterator with the
			// secondary slices returned by the providers List.
			return FindResult.of(() -> new EntityIterator(definition, masterIterator, requestProviders), masterResult.getMetadata());
		} catch (Exception e) {
			// Any failure, including an unrecognized provider type, is wrapped here; repositories
			// and providers registered before the failure stay in the thread-local lists until
			// close().
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the query for a single slice: filters and order by are restricted to the slice OAVs, secondary slices only receive filters on
	 * master OAVs, and pagination applies to the master slice only.
	 */
	private static EntityQuery sliceQuery(WanderlustEntitySliceDefinition def, EntityQuery query, boolean master, Set<String> masterOavs) {
		// Example: a master declaring {code,name} and a secondary declaring {code,city}, with
		// filters on code and city. The master gets code, the secondary gets code because the
		// master declares it too, and city goes to no slice, which buildQueryPlan covers by
		// filtering after the join. Order by is kept for whichever slice declares the OAV.
		return EntityQuery.builder()
				.filters(query.getFilters().stream()
						.filter(filter -> def.getOavs().containsKey(filter.getOav()))
						.filter(filter -> master || masterOavs.contains(filter.getOav()))
						.toList())
				.orderByConditions(query.getOrderByConditions().stream()
						.filter(orderBy -> def.getOavs().containsKey(orderBy.getOav()))
						.toList())
				.pagination(master ? query.getPagination() : null)
				.build();
	}

	@Override
	public Entity findById(EntityRepositoryContext context, Object id) throws RepositoryException {
		// Reads the master slice first and fails when it is missing, then reads each secondary
		// slice by the same id. Every exception, including the RepositoryException thrown inside
		// the try, is rewrapped with an empty message.
		WanderlustEntityDefinition definition;
		Map<String, WanderlustEntitySliceDefinition> definitions;
		try {
			// Definitions using entity class
			definition = Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());

			// Use datasource entity slice definitions
			definitions = Entity.splitDefinition(definition, context.getExecutionContext());

			// Fails early when the id OAV is missing from the data definition.
			WanderlustEntityDataOavDefinition idOavDefinition = definition.getDataDefinition().getOavs()
					.get(definition.getIdOav());
			if (idOavDefinition == null) {
				throw new RepositoryException("Id oav for entity " + context.getEntityClass() + " not found");
			}

			List<EntitySlice> slices = new ArrayList<>();
			// The first one in the definition map is the master slice definition
			WanderlustEntitySliceDefinition masterSliceDef = definitions.entrySet().iterator().next().getValue();
			// Like the query path, the master repository comes from the first data source
			// definition of the data definition.
			try (WanderlustSliceRepository masterDao = new WanderlustSliceRepositoryFactory()
					.create(definition.getDataDefinition().getDataSourceDefinitions().values().iterator().next())) {
				EntitySlice slice = masterDao.findById(context.getExecutionContext(), masterSliceDef,
						List.copyOf(masterSliceDef.getOavs().keySet()), id);
				if (slice == null) {
					throw new Exception("Entity " + masterSliceDef.getEntityClass() + " " + id + " not found");
				}
				slices.add(slice);
			}

			List<WanderlustEntitySliceDefinition> secondaryDefinitions = new ArrayList<>(definitions.values());
			// Index 1 onward skips the master, relying on values() following the same order as
			// entrySet(). A secondary lookup result is added as returned, even null, so list
			// positions stay aligned with the definitions.
			for (int i = 1; i < secondaryDefinitions.size(); i++) {
				WanderlustEntitySliceDefinition sliceDefinition = secondaryDefinitions.get(i);
				try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
						.create(sliceDefinition.getDataSourceDefinition())) {
					EntitySlice e = dao.findById(context.getExecutionContext(), sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()),
							id);
					slices.add(e);
				}
			}
			// Slices are passed in definition order, master first.
			return EntityBuilderManager.createEntity(definition, slices);
		} catch (Exception e) {
			throw new RepositoryException("", e);
		}
	}

	@Override
	public Entity save(EntityRepositoryContext context, Entity instance) throws RepositoryException {
		try {
			// Definitions using entity class
			WanderlustEntityDefinition definition = Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());

			// Use datasource entity slice definitions
			Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition, context.getExecutionContext());

			// Runs before any write, so a failed reference check aborts the save with nothing
			// stored.
			check(definition, definitions, context, instance);

			WanderlustEntityDataOavDefinition idOavDefinition = definition.getDataDefinition().getOavs()
					.get(definition.getIdOav());
			if (idOavDefinition == null) {
				throw new Exception("Id oav for entity " + definition.getEntityClass() + " not found");
			}

			List<EntitySlice> sliceList = new ArrayList<>();
			for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {

				// Each slice record starts with the id taken from the instance, then holds every
				// OAV the slice declares, with absent values stored as null. If the slice also
				// declares the id OAV, the second put keeps its first position.
				LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();
				oavs.put(definition.getIdOav(), instance.getOavs().get(definition.getIdOav()));
				entry.getValue().getOavs().keySet().forEach(oavName -> oavs.put(oavName, instance.getOavs().get(oavName)));
				EntitySlice slice = new EntitySlice();
				slice.setOavs(oavs);

				WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
				try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
						.create(sliceDefinition.getDataSourceDefinition())) {
					// Slices are created one after another; if a later slice fails, the records
					// already created by earlier slices stay in place.
					sliceList.add(dao.create(context, sliceDefinition, slice));
				}
			}

			// The entity is rebuilt from what each dao.create returned rather than from the
			// instance, so the result and the event show the stored values.
			Entity entity = EntityBuilderManager.createEntity(definition, sliceList);
			submitEvent(context.getExecutionContext(), definition, EntityOperation.CREATE, null, entity);
			return entity;
		} catch (Exception e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
		try {
			// Definitions using entity class
			WanderlustEntityDefinition definition = Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());

			// Use datasource entity slice definitions
			Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition, context.getExecutionContext());

			WanderlustEntityDataOavDefinition idOavDefinition = definition.getDataDefinition().getOavs()
					.get(definition.getIdOav());
			if (idOavDefinition == null) {
				throw new Exception("Id oav for entity " + definition.getEntityClass() + " not found");
			}

			// Fails if the entity does not exist; the loaded entity is sent with the delete event
			Entity entity = findById(context, id);

			// Deletes the record of every slice by id, in definition order; the per-slice findById
			// result is not used.
			for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
				WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
				List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
				try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
						.create(sliceDefinition.getDataSourceDefinition())) {
					dao.findById(context.getExecutionContext(), sliceDefinition, oavList, id);
					dao.delete(context, sliceDefinition, id);
				}
			}
			// The DELETE event carries the entity loaded by findById as its before state and null
			// after.
			submitEvent(context.getExecutionContext(), definition, EntityOperation.DELETE, entity, null);
		} catch (Exception e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public UpdateStrategy getDefaultUpdateStrategy() {
		return UpdateStrategy.REPLACE;
	}

	@Override
	public Set<UpdateStrategy> getSupportedUpdateStrategies() {
		return Set.of(UpdateStrategy.PATCH, UpdateStrategy.REPLACE);
	}

	@Override
	public Entity updateById(EntityRepositoryContext context, Object id, Entity instance) throws RepositoryException {
		try {
			// Definitions using entity class
			WanderlustEntityDefinition definition = Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());

			// Use datasource entity slice definitions
			Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition, context.getExecutionContext());

			// Validation runs on the incoming instance, before any old slice is read.
			check(definition, definitions, context, instance);

			WanderlustEntityDataOavDefinition idOavDefinition = definition.getDataDefinition().getOavs()
					.get(definition.getIdOav());
			if (idOavDefinition == null) {
				throw new Exception("Id oav for entity " + definition.getEntityClass() + " not found");
			}

			UpdateOptions updateOptions = resolveUpdateOptions(context);
			boolean replace = updateOptions.getStrategy() == UpdateStrategy.REPLACE;

			// Old slices are read in definition order; a slice with no stored record contributes
			// null, which the write loop below treats as a record to create.
			List<EntitySlice> sliceOldList = new ArrayList<>();
			for (WanderlustEntitySliceDefinition sliceDefinition : definitions.values()) {
				try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
						.create(sliceDefinition.getDataSourceDefinition())) {
					List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
					sliceOldList.add(dao.findById(context.getExecutionContext(), sliceDefinition, oavList, id));
				}
			}

			Entity entityOld = EntityBuilderManager.createEntity(definition, sliceOldList);
			// Work on a deep copy: the oavs of entityOld must stay pristine, the slice diff
			// below is computed against them.
			Entity merged = new Entity();
			merged.setEntityClass(entityOld.getEntityClass());
			for (Entry<String, Object> oav : entityOld.getOavs().entrySet()) {
				// Each value is deep-copied so that changes mergeForUpdate makes to nested values
				// cannot reach entityOld, whose values the per-OAV comparison below relies on.
				merged.setOavValue(oav.getKey(), OavFieldAccessor.deepCopy(oav.getValue()));
			}
			EntityMerger.mergeForUpdate(context, id, merged, instance, updateOptions);

			// i pairs each definition with its old slice, since both loops walk the same map in
			// the same order.
			int i = 0;
			for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {

				WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
				EntitySlice sliceOld = sliceOldList.get(i++);

				LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();
				if (sliceOld == null) {
					// A new slice record gets the id first, as in save.
					oavs.put(definition.getIdOav(), id);
				}
				for (String oavName : sliceDefinition.getOavs().keySet()) {
					Object mergedValue = merged.getOavs().get(oavName);
					// Under REPLACE every declared OAV is written. Under PATCH only changed values
					// are: old name "A" to merged "A" and old city "X" to merged "Y" produces
					// {city: "Y"}. A slice with no old record is always written in full.
					if (sliceOld == null || replace || !Objects.equals(entityOld.getOavs().get(oavName), mergedValue)) {
						oavs.put(oavName, mergedValue);
					}
				}
				EntitySlice slice = new EntitySlice();
				slice.setOavs(oavs);
				try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
						.create(sliceDefinition.getDataSourceDefinition())) {
					// No old record means create; otherwise update runs only if something changed,
					// so an unchanged slice under PATCH causes no write.
					if (sliceOld == null) {
						dao.create(context, sliceDefinition, slice);
					} else if (!oavs.isEmpty()) {
						dao.update(context, sliceDefinition, id, slice);
					}
				}
			}

			// Returns the merged entity as built in memory; the slices are not read back.
			submitEvent(context.getExecutionContext(), definition, EntityOperation.UPDATE, entityOld, merged);
			return merged;
		} catch (Exception e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Checks the instance value of every OAV declared by every slice, except the id OAV, against
	 * that OAV's definition.
	 */
	private void check(WanderlustEntityDefinition definition, Map<String, WanderlustEntitySliceDefinition> definitions,
			EntityRepositoryContext entityContext, Entity e) throws Exception {
		for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
			for (String oavName : entry.getValue().getOavs().keySet()) {
				if (!oavName.equals(definition.getIdOav())) {
					EntityOavDefinition oav = entry.getValue().getOavs().get(oavName)
							.getEntityOavDefinition();
					checkValue(definition, entityContext, oav, e.getOavValue(oavName));
				}
			}
		}
	}

	private void checkValue(WanderlustEntityDefinition definition, EntityRepositoryContext entityContext, EntityOavDefinition oav,
			Optional<Object> value) throws Exception {
		// "KS" and "KL" values are not references themselves. Their sub-OAVs, read with
		// readSubValue, are checked recursively: each element of a "KL" list is checked against
		// the item sub-OAVs, and a "KL" value that is not a List is not checked.
		if ("KS".equals(oav.getEntityClass())) {
			if (value.isEmpty()) {
				return;
			}
			for (Entry<String, EntityOavDefinition> subOav : oav.getOavs().entrySet()) {
				checkValue(definition, entityContext, subOav.getValue(),
						Optional.ofNullable(EntityConverterManager.readSubValue(value.get(), subOav.getKey())));
			}
		} else if ("KL".equals(oav.getEntityClass())) {
			if (value.isEmpty() || !(value.get() instanceof List<?> elements)) {
				return;
			}
			for (Object element : elements) {
				for (Entry<String, EntityOavDefinition> subOav : oav.getItems().getOavs().entrySet()) {
					checkValue(definition, entityContext, subOav.getValue(),
							Optional.ofNullable(EntityConverterManager.readSubValue(element, subOav.getKey())));
				}
			}
		} else {
			checkReference(definition, entityContext, oav, value);
		}
	}

	private void checkReference(WanderlustEntityDefinition definition, EntityRepositoryContext entityContext, EntityOavDefinition oav,
			Optional<Object> value) throws Exception {
		// Returns without checking for non-entity OAVs, primitive classes, absent values, blank
		// strings and empty lists.
		if (!EntityUtils.isEntity(oav)) {
			return;
		}
		if (oav.isPrimitiveClass()) {
			return;
		}
		if (value.isEmpty()) {
			return;
		}
		if (value.get() instanceof String && ((String) value.get()).isBlank()) {
			return;
		}
		if (value.get() instanceof List<?> list) {
			if (list.isEmpty()) {
				return;
			}
			// For a list OAV, the referenced class is the entity class without its first two
			// characters, e.g. "XYOrder" becomes "Order". A non-empty list on an OAV that is not a
			// list class returns without any check.
			if (oav.isListClass()) {
				String oavClass = oav.getEntityClass().substring(2);
				WanderlustEntityDefinition oavDef = WanderlustEntityDefinitionManager.getDefinition(oavClass,
						entityContext.getExecutionContext());
				for (Object element : list) {
					singleElementCheck(definition, entityContext, oav, oavDef, element);
				}
			}
			return;
		}
		WanderlustEntityDefinition oavDef = WanderlustEntityDefinitionManager.getDefinition(oav.getEntityClass(), entityContext.getExecutionContext());
		singleElementCheck(definition, entityContext, oav, oavDef, value.get());
	}

	private void singleElementCheck(WanderlustEntityDefinition definition, EntityRepositoryContext entityContext, EntityOavDefinition oav,
			WanderlustEntityDefinition oavDef, Object elementValue) throws Exception {
		// The referenced entity's master slice is the first split entry, and its repository comes
		// from the first data source definition. The context handed to dao.check targets the
		// referenced class and records, for debugging, which entity and OAV made the reference.
		WanderlustEntitySliceDefinition entitySliceDef = WanderlustEntityDefinitionManager.split(oavDef, entityContext.getExecutionContext())
				.entrySet().iterator().next().getValue();
		EntityRepositoryContext repositoryContext = entityContext.forEntityClass(oavDef.getEntityClass(), oavDef.getIdOav());
		repositoryContext.getDebug().setDebugEntity(definition);
		repositoryContext.getDebug().setDebugOav(oav);
		try (WanderlustSliceRepository dao = new WanderlustSliceRepositoryFactory()
				.create(oavDef.getDataDefinition().getDataSourceDefinitions().values().iterator().next())) {
			dao.check(repositoryContext, entitySliceDef, elementValue);
		}
	}

	private DataSourceProvider getDataSourceProviderInstance(ExecutionContext executionContext, WanderlustEntitySliceDefinition definition,
			Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) throws Exception {
		// Compares exact classes, so a subclass of either provider type is not recognized and
		// fails.
		if (dataSourceProviderType.equals(RedisDataSourceProvider.class)) {
			return new RedisDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
		} else if (dataSourceProviderType.equals(InMemoryDataSourceProvider.class)) {
			return new InMemoryDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
		}
		throw new Exception("DataSourceProvider type not recognized");
	}

	private void submitEvent(ExecutionContext executionContext, WanderlustEntityDefinition definition, EntityOperation operation,
			Entity before, Entity after) throws IOException {
		Long timestamp = System.currentTimeMillis();
		// The event type joins the entity class and the operation with an underscore.
		String eventType = definition.getEntityClass() + "_" + operation;
		String user = executionContext.getUser().getUsername();

		Object obj = null;
		String objCode = null;
		// The object code comes from before when present, otherwise from after, so CREATE uses the
		// new id while UPDATE and DELETE use the stored one.
		if (Optional.ofNullable(before).isPresent()) {
			obj = before.getOavs().get(definition.getIdOav());
		} else if (Optional.ofNullable(after).isPresent()) {
			obj = after.getOavs().get(definition.getIdOav());
		}
		if (obj != null) {
			objCode = obj.toString();
		}
		TelbetixBusinessAuditData data = new TelbetixBusinessAuditData(
				ObjectMapperWrapper.getMapper().convertValue(before, new TypeReference<Map<String, Object>>() {}),
				ObjectMapperWrapper.getMapper().convertValue(after, new TypeReference<Map<String, Object>>() {}),
				new TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData.SUCCESS));

		// A serialization failure propagates to the caller and becomes a RepositoryException after
		// the slices were already written; a failure while publishing is only logged, so the write
		// still succeeds.
		String dataString = ObjectMapperWrapper.getWriter().writeValueAsString(data);
		try {
			TelbetixBusinessEvent businessEvent = new TelbetixBusinessEvent(eventType, executionContext.getUser().getApp(), user, timestamp,
					definition.getEntityClass(), objCode, dataString, "wanderlust");
			EventProducer.getInstance().publish("telbetixBusinessEvtExchange", "BUSINESS_EVT_QUEUE.in", businessEvent);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	@Override
	public void close() throws IOException {
		// Closes the master repository, then every slice repository, then every provider, and
		// removes the thread-local values so the next query on this thread starts empty. If any
		// close throws, the remaining steps are skipped and the exception is rethrown as a
		// RuntimeException.
		try {
			WanderlustSliceRepository masterRepository = masterDAO.get();
			if (masterRepository != null) {
				masterRepository.close();
				masterDAO.remove();
			}
			for (WanderlustSliceRepository sliceDAO : sliceDAOs.get()) {
				sliceDAO.close();
			}
			sliceDAOs.remove();
			for (DataSourceProvider p : providers.get()) {
				p.close();
			}
			providers.remove();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A plain instance field, not thread-local: the change applies to later queries on every
	 * thread that uses this repository.
	 */
	public void setDataSourceProviderType(Class<? extends DataSourceProvider> dsp) {
		dataSourceProviderType = dsp;
	}

}
