/*
 * Reads and writes entities whose attributes (oavs) are split into slices, each slice stored
 * through its own data access object, with the first slice of the split definition acting as
 * master. find sends the paginated query to the master DAO and routes each filter and ordering to
 * every slice that declares its oav, wraps each secondary slice's results in a DataSourceProvider,
 * and lets an EntityIterator combine them with the master rows. findById, save, updateById and
 * deleteById open one DAO per slice in try-with-resources and rebuild the entity through
 * EntityBuilderManager. find, findById, save and updateById run the optional authorization check,
 * and successful writes and deletes publish an audit event. DAOs and providers opened by find stay
 * in fields until close releases them.
 */
package com.telbetix.kokos.entities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.dao.DataSourceProvider;
import com.telbetix.kokos.entities.dao.InMemoryDataSourceProvider;
import com.telbetix.kokos.entities.dao.RedisDataSourceProvider;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.entities.utils.EntityUtils;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityOperation;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditData;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessAuditDataMeta;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WanderlustRepository implements EntityRepository<Entity> {

  private final static Logger LOGGER = LoggerFactory.getLogger(WanderlustRepository.class);

  /**
   * Master DAO opened by the most recent find call; it is reassigned on each call, and close
   * releases whichever DAO it holds and sets it to null.
   */
  private AbstractEntityDAO masterDAO;
  /**
   * Secondary DAOs opened by find; they accumulate across calls until close closes and clears
   * them.
   */
  private final List<AbstractEntityDAO> sliceDAOs = new ArrayList<>();
  /**
   * Providers built by find; they accumulate like sliceDAOs and are closed and cleared in close.
   */
  private final List<DataSourceProvider> providers = new ArrayList<>();
  /**
   * Exact class that getDataSourceProviderInstance builds; Redis by default, replaceable through
   * setDataSourceProviderType.
   */
  private Class<? extends DataSourceProvider> dataSourceProviderType;

  public WanderlustRepository() {
    this.dataSourceProviderType = RedisDataSourceProvider.class;
  }

  /**
   * Works in two passes over the split definition: first a query context is built for every slice,
   * then the master and each secondary slice are queried. Nothing is read until the caller walks
   * the returned iterator.
   */
  @Override
  public Iterable<Entity> find(EntityRepositoryContext entityContext) throws RepositoryException {
    try {
      WanderlustEntityDefinition definition = (WanderlustEntityDefinition) Entity.getDefinition(entityContext.getEntityClass(), entityContext.getExecutionContext());

      final Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition);
      // The first entry of the split map is treated as the master slice; every later step that
      // needs the master takes this same first entry.
      final String masterSliceDefKey = definitions.entrySet().iterator().next().getKey();
      final WanderlustEntitySliceDefinition masterSliceDef = definitions.get(masterSliceDefKey);

      // check auth
      checkAuth(entityContext.getExecutionContext(), definition, masterSliceDef);

      // separate filters and pagination between master and slices
      boolean hasFiltersOnSlices = false;
      // Insertion order follows the definitions map, which lets the master's context be fetched
      // again later as the first value.
      Map<String, EntityRepositoryContext> sliceContexts = new LinkedHashMap<>();
      for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
        // Entries with a null key get no context and are skipped again in the second pass.
        if (entry.getKey() == null) {
          continue;
        }
        WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();

        EntityRepositoryContext sliceEntityContext = new EntityRepositoryContext();
        sliceEntityContext.setEntityClass(entityContext.getEntityClass());
        sliceEntityContext.setExecutionContext(entityContext.getExecutionContext());
        sliceEntityContext.setUpdateStrategy(entityContext.getUpdateStrategy());

        List<FilterModel> sliceFilterModel = new ArrayList<>();
        if (entityContext.getFilters() != null) {
          for (FilterModel f : entityContext.getFilters()) {
            // A filter is copied to every slice that declares its oav. For example, a filter on an
            // oav held only by a secondary slice goes only to that slice's context and sets
            // hasFiltersOnSlices, which is handed to EntityIterator.
            if (sliceDefinition.getOavs().containsKey(f.getOav())) {
              sliceFilterModel.add(f);
              // is filter on slices?
              if (!entry.getKey().equals(masterSliceDefKey)) {
                hasFiltersOnSlices = true;
              }
            }
          }
        }

        List<OrderByModel> sliceOrderByModel = new ArrayList<>();
        if (entityContext.getOrderByConditions() != null) {
          for (OrderByModel ob : entityContext.getOrderByConditions()) {
            // Ordering conditions follow the same rule as filters but do not affect
            // hasFiltersOnSlices.
            if (sliceDefinition.getOavs().containsKey(ob.getOav())) {
              sliceOrderByModel.add(ob);
            }
          }
        }

        sliceEntityContext.setFilters(sliceFilterModel);
        sliceEntityContext.setOrderByConditions(sliceOrderByModel);

        // Only the master context receives the caller's pagination; secondary slice contexts carry
        // none.
        if (entry.getKey().equals(masterSliceDefKey)) {
          sliceEntityContext.setPagination(entityContext.getPagination());
        }
        sliceContexts.put(entry.getKey(), sliceEntityContext);
      }

      // master slice
      masterDAO = new EntityFactory().create(definition.getDataSources().values().iterator().next());

      // The master query selects exactly the oav names of the master slice.
      Iterator<EntitySlice> masterIterator = masterDAO.find(sliceContexts.values().iterator().next(), masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()));
      List<DataSourceProvider> queryProviders = new ArrayList<>();
      // non master slices
      for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
        if (entry.getKey() == null || entry.getKey().equals(masterSliceDefKey)) {
          continue;
        }
        WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
        AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());
        sliceDAOs.add(dao);

        Iterator<EntitySlice> it = dao.find(sliceContexts.get(entry.getKey()), sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()));
        // Each secondary result iterator is wrapped together with its DAO and the slice's key oav
        // in a provider of the configured type.
        DataSourceProvider provider = getDataSourceProviderInstance(entityContext.getExecutionContext(), sliceDefinition, it, sliceDefinition.getKeyOav(), dao);
        // The field list keeps the provider for close, while queryProviders holds only this call's
        // providers for the iterator.
        providers.add(provider);
        queryProviders.add(provider);
      }

      // The iterator is created once, so the returned Iterable hands out the same instance on
      // every call and can be walked only once.
      final Iterator<Entity> it = new EntityIterator(definition, masterIterator, queryProviders, entityContext, hasFiltersOnSlices);
      return () -> it;
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Looks up the master slice first and fails if it is missing; secondary slices are then fetched
   * in definition order and passed to EntityBuilderManager as returned, so a secondary lookup that
   * returns null is passed along as null.
   */
  @Override
  public Entity findById(EntityRepositoryContext context, Object id) throws RepositoryException {
    try {
      WanderlustEntityDefinition definition = (WanderlustEntityDefinition) Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());
      Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition);

      // The id oav must be declared in the entity definition; otherwise the lookup stops before
      // any DAO is opened.
      WanderlustEntityOavDefinition idOavDefinition = (WanderlustEntityOavDefinition) definition.getWanderlustOavs().get(definition.getIdOav());
      if (idOavDefinition == null) {
        throw new RepositoryException("Id oav for entity " + context.getEntityClass() + " not found");
      }

      List<EntitySlice> slices = new ArrayList<>();

      // search id in master slice
      WanderlustEntitySliceDefinition masterSliceDef = definitions.entrySet().iterator().next().getValue();

      // check auth search in master
      checkAuth(context.getExecutionContext(), definition, masterSliceDef);

      // Try-with-resources closes this DAO as soon as the master lookup ends, even on failure.
      try (AbstractEntityDAO masterDao = new EntityFactory().create(definition.getDataSources().values().iterator().next())) {
        EntitySlice slice = masterDao.findById(context, masterSliceDef, List.copyOf(masterSliceDef.getOavs().keySet()), id);
        if (slice == null) {
          throw new Exception("Entity " + masterSliceDef.getEntityClass() + " " + id + " not found");
        }
        slices.add(slice);
      }

      // search id in other slices
      List<WanderlustEntitySliceDefinition> secondaryDefinitions = new ArrayList<>(definitions.values());
      // Index 0 is skipped because the master slice was already read; values() iterates in the
      // same order as the entrySet used for the master.
      for (int i = 1; i < secondaryDefinitions.size(); i++) {
        WanderlustEntitySliceDefinition sliceDefinition = secondaryDefinitions.get(i);
        try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());) {
          EntitySlice e = dao.findById(context, sliceDefinition, List.copyOf(sliceDefinition.getOavs().keySet()), id);
          slices.add(e);
        }
      }

      return EntityBuilderManager.createEntity(definition, slices);
    } catch (Exception e) {
      // The wrapper carries an empty message, so the detail is only in the cause.
      throw new RepositoryException("", e);
    }
  }

  /**
   * Validates referenced entities with check before any write, then creates one row per slice and
   * builds the result from the rows each DAO returns.
   */
  @Override
  public Entity save(EntityRepositoryContext context, Entity instance) throws RepositoryException {
    try {
      WanderlustEntityDefinition definition = (WanderlustEntityDefinition) Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());
      Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition);

      // check auth on master
      checkAuth(context.getExecutionContext(), definition, definitions.entrySet().iterator().next().getValue());

      check(definition, definitions, context, instance);

      WanderlustEntityOavDefinition idOavDefinition = (WanderlustEntityOavDefinition) definition.getWanderlustOavs().get(definition.getIdOav());
      if (idOavDefinition == null) {
        throw new Exception("Id oav for entity " + definition.getEntityClass() + " not found");
      }

      List<EntitySlice> sliceList = new ArrayList<>();
      for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
        // The id oav goes in first so every slice row carries the id, even when the slice itself
        // does not declare it; if it does, the later put keeps the same position.
        LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();
        oavs.put(definition.getIdOav(), instance.getOavs().get(definition.getIdOav()));
        entry.getValue().getOavs().keySet().forEach(oavName -> {
          oavs.put(oavName, instance.getOavs().get(oavName));
        });
        EntitySlice slice = new EntitySlice();
        slice.setOavs(oavs);

        WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
        try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());) {
          // The slice returned by the DAO, not the one built here, is what the resulting entity is
          // assembled from.
          sliceList.add(dao.create(context, sliceDefinition, slice));
        }
      }

      Entity entity = EntityBuilderManager.createEntity(definition, sliceList);

      // publish event
      submitEvent(context.getExecutionContext(), definition, EntityOperation.CREATE, null, entity);

      return entity;
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Runs findById first, so a missing master row or a rejected authorization aborts before
   * anything is deleted, and the found entity becomes the before-image of the delete event.
   */
  @Override
  public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
    try {
      WanderlustEntityDefinition definition = (WanderlustEntityDefinition) Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());
      Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition);

      WanderlustEntityOavDefinition idOavDefinition = (WanderlustEntityOavDefinition) definition.getWanderlustOavs().get(definition.getIdOav());
      if (idOavDefinition == null) {
        throw new Exception("Id oav for entity " + definition.getEntityClass() + " not found");
      }

      // check if id exist
      Entity entity = findById(context, id);

      // Every slice is deleted, including those whose data source is read-only, in definition
      // order.
      for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
        WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
        List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
        try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());) {
          dao.findById(context, sliceDefinition, oavList, id);
          dao.delete(context, sliceDefinition, id);
        }
      }

      // publish event
      submitEvent(context.getExecutionContext(), definition, EntityOperation.DELETE, entity, null);

    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Writes only slices whose data source is not read-only; for each one the current row is read
   * and then either updated or, when absent, created with the given id.
   */
  @Override
  public Entity updateById(EntityRepositoryContext context, Object id, Entity instance) throws RepositoryException {
    try {
      WanderlustEntityDefinition definition = (WanderlustEntityDefinition) Entity.getDefinition(context.getEntityClass(), context.getExecutionContext());
      Map<String, WanderlustEntitySliceDefinition> definitions = Entity.splitDefinition(definition);

      // check auth on master
      checkAuth(context.getExecutionContext(), definition, definitions.entrySet().iterator().next().getValue());

      check(definition, definitions, context, instance);

      WanderlustEntityOavDefinition idOavDefinition = (WanderlustEntityOavDefinition) definition.getWanderlustOavs().get(definition.getIdOav());
      if (idOavDefinition == null) {
        throw new Exception("Id oav for entity " + definition.getEntityClass() + " not found");
      }

      List<EntitySlice> sliceOldList = new ArrayList<>();
      List<EntitySlice> sliceList = new ArrayList<>();
      for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
        WanderlustEntitySliceDefinition sliceDefinition = entry.getValue();
        if (sliceDefinition.getDataSourceDefinition().isReadOnly()) {
          continue;
        }

        LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();
        // The new slice holds only the oavs this slice declares, taken from the instance.
        entry.getValue().getOavs().keySet().forEach(oavName -> {
          oavs.put(oavName, instance.getOavs().get(oavName));
        });
        EntitySlice slice = new EntitySlice();
        slice.setOavs(oavs);

        try (AbstractEntityDAO dao = new EntityFactory().create(sliceDefinition.getDataSourceDefinition());) {
          List<String> oavList = List.copyOf(sliceDefinition.getOavs().keySet());
          EntitySlice sliceOld = dao.findById(context, sliceDefinition, oavList, id);
          if (Optional.ofNullable(sliceOld).isEmpty()) {
            // For a missing row the id comes first and the slice's oavs follow, so a slice that
            // declares the id oav itself overwrites it with the instance's value.
            LinkedHashMap<String, Object> createOavs = new LinkedHashMap<>();
            createOavs.put(definition.getIdOav(), id);
            createOavs.putAll(oavs);
            slice.setOavs(createOavs);
            dao.create(context, sliceDefinition, slice);
          } else {
            dao.update(context, sliceDefinition, id, slice);
          }
          // sliceOld is null when the row was just created, and that null is passed on to build
          // the before-image.
          sliceOldList.add(sliceOld);
          sliceList.add(slice);
        }
      }

      Entity entityOld = EntityBuilderManager.createEntity(definition, sliceOldList);
      Entity entity = EntityBuilderManager.createEntity(definition, sliceList);
      submitEvent(context.getExecutionContext(), definition, EntityOperation.UPDATE, entityOld, entity);

      return entity;
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  /**
   * For each non-id oav that references another entity and holds a value, asks a DAO of the
   * referenced entity's first data source to check that value against the referenced entity's
   * master slice. For example, an oav referencing entity class X with value C1 leads to dao.check
   * with a context for X, X's master slice and C1.
   */
  private void check(WanderlustEntityDefinition definition, Map<String, WanderlustEntitySliceDefinition> definitions, EntityRepositoryContext entityContext, Entity e) throws Exception {
    for (Entry<String, WanderlustEntitySliceDefinition> entry : definitions.entrySet()) {
      for (String oavName : entry.getValue().getOavs().keySet()) {
        if (oavName.equals(definition.getIdOav())) {
          continue;
        }
        WanderlustEntityOavDefinition oav = (WanderlustEntityOavDefinition) entry.getValue().getOavs().get(oavName);
        Optional<Object> value = e.getOavValue(oavName);
        // Skipped cases: oavs that are not entity references, primitive classes, absent values,
        // blank strings and empty lists.
        if (!EntityUtils.isEntity(oav) || oav.isPrimitiveClass() || value.isEmpty() || (value.get() instanceof String && ((String) value.get()).isBlank())
                || (value.get() instanceof List && ((List<?>) value.get()).isEmpty())) {
          continue;
        }
        WanderlustEntityDefinition entityDef = (WanderlustEntityDefinition) EntityDefinitionManager.getDefinition(oav.getEntityClass(), entityContext.getExecutionContext());
        WanderlustEntitySliceDefinition entitySliceDef = EntityDefinitionManager.split(entityDef).entrySet().iterator().next().getValue();

        EntityRepositoryContext repositoryContext = EntityRepositoryContext.builder().executionContext(entityContext.getExecutionContext()).entityClass(oav.getEntityClass()).build();
        // The debug fields record which entity and oav triggered this check.
        repositoryContext.getDebug().setDebugEntity(definition);
        repositoryContext.getDebug().setDebugOav(oav);
        try (AbstractEntityDAO dao = new EntityFactory().create(entityDef.getDataSources().values().iterator().next())) {
          dao.check(repositoryContext, entitySliceDef, value.get());
        }
      }
    }
  }

  @Override
  public Set<EntityRepositoryCapability> getSupportedCapabilities() {
    // Every capability of the enum is reported as supported.
    return Set.of(EntityRepositoryCapability.values());
  }

  /**
   * Authorization is skipped entirely when the definition has no auth service or only whitespace.
   */
  private void checkAuth(ExecutionContext executionContext, WanderlustEntityDefinition definition, WanderlustEntitySliceDefinition masterSliceDef) throws Exception {
    String authService = definition.getAuthService();
    if (authService == null || authService.trim().isEmpty()) {
      return;
    }
    // The username is trimmed and uppercased before formatting, so " user1 " is sent as USER1,
    // together with the service and the master slice's entity class.
    String username = executionContext.getUser().getUsername().trim().toUpperCase();
    String entity = masterSliceDef.getEntityClass();
    Fun authFun = Fun.fromString(String.format(FunCatalogue.ENTITY_AUTHORIZATION_FUN.getFun(), authService, username, entity));
    TelbetixFeedback funRes = executionContext.executeFun(authFun, TelbetixFeedback.class);
    // The first feedback message must equal OK exactly; any other text becomes the exception
    // message.
    if (!funRes.getMessages().getFirst().getMessage().equals("OK")) {
      throw new Exception(funRes.getMessages().getFirst().getMessage());
    }
  }

  /**
   * Chooses the implementation by exact class equality, so a subclass of either provider type is
   * rejected.
   */
  private DataSourceProvider getDataSourceProviderInstance(ExecutionContext executionContext, WanderlustEntitySliceDefinition definition, Iterator<EntitySlice> iterator, String oavKey, AbstractEntityDAO dao) throws Exception {
    if (dataSourceProviderType.equals(RedisDataSourceProvider.class)) {
      return new RedisDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
    } else if (dataSourceProviderType.equals(InMemoryDataSourceProvider.class)) {
      return new InMemoryDataSourceProvider(executionContext, definition, iterator, oavKey, dao);
    } else {
      throw new Exception("DataSourceProvider type not recognized");
    }
  }

  /**
   * Builds an audit event from the before and after images and publishes it; the event type joins
   * the entity class and operation, e.g. Order_CREATE.
   */
  private void submitEvent(ExecutionContext executionContext, WanderlustEntityDefinition definition, EntityOperation operation, Entity before, Entity after) throws IOException {

    Long timestamp = System.currentTimeMillis();
    String eventType = definition.getEntityClass() + "_" + operation;
    String user = executionContext.getUser().getUsername();
    Object obj = null;
    String objCode = null;

    // The object code comes from the before-image when present, otherwise from the after-image, so
    // updates and deletes report the existing entity's id.
    if (Optional.ofNullable(before).isPresent()) {
      obj = before.getOavs().get(definition.getIdOav());
    } else if (Optional.ofNullable(after).isPresent()) {
      obj = after.getOavs().get(definition.getIdOav());
    }

    if (obj != null) {
      objCode = obj.toString();
    }

    // Both images are converted to maps with Jackson; a null image stays null in the audit data.
    TelbetixBusinessAuditData data = new TelbetixBusinessAuditData(ObjectMapperWrapper.getMapper().convertValue(before, new TypeReference<Map<String, Object>>() {
    }), ObjectMapperWrapper.getMapper().convertValue(after, new TypeReference<Map<String, Object>>() {
    }), new TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData.SUCCESS));

    // A serialization failure here escapes as IOException, which the calling operation turns into
    // RepositoryException after its writes are done.
    String dataString = ObjectMapperWrapper.getWriter().writeValueAsString(data);

    try {
      TelbetixBusinessEvent businessEvent = new TelbetixBusinessEvent(eventType, executionContext.getUser().getApp(), user, timestamp, definition.getEntityClass(), objCode, dataString, "wanderlust");
      EventProducer.getInstance().publish("telbetixBusinessEvtExchange", "BUSINESS_EVT_QUEUE.in", businessEvent);
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    }

  }

  @Override
  public void close() throws IOException {
    // Closes the master DAO, then the slice DAOs, then the providers, and clears the lists so a
    // second close has nothing left to close; any failure is rethrown unchecked.
    try {
      if (masterDAO != null) {
        masterDAO.close();
        masterDAO = null;
      }
      for (AbstractEntityDAO sliceDAO : sliceDAOs) {
        sliceDAO.close();
      }
      sliceDAOs.clear();

      for (DataSourceProvider p : providers) {
        p.close();
      }
      providers.clear();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Takes effect for providers built by later find calls; only the Redis and in-memory provider
   * classes are accepted there.
   */
  public void setDataSourceProviderType(Class<? extends DataSourceProvider> dsp) {
    this.dataSourceProviderType = dsp;
  }

}
