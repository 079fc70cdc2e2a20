package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.annotations.KokosEntity;
import com.telbetix.kokos.sdk.entity.exception.EntityManagerInitException;
import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryNotFoundException;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;
import com.telbetix.kokos.sdk.entity.model.EntityActionDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds a registered entity rule to its repository for one request: the definition of the entity
 * class, and find, findById, create, update and delete run through the repository (which applies
 * the in-memory part of a query). Closing the manager closes the repository.
 *
 * <p>It also keeps the registry of the annotation generation: {@link #init(EntityManagerConfig)},
 * called once at startup, maps entity classes to repositories ({@link #getRepository(Class)}), and
 * registers each of them in the {@link EntityRegistry} under its {@code @KokosEntity} type and
 * parameter, so that the per-request managers find them too.
 */
@SuppressWarnings("java:S1452")
public class EntityManager<T extends EntityInterface> implements AutoCloseable {

	/**
	 * Volatile so that getInstance, which is not synchronized, sees the instance published by
	 * init.
	 */
	private static volatile EntityManager<?> INSTANCE;

	private final Map<Class<? extends AbstractEntity>, EntityRepository<?>> registry;

	private final EntityDefinition definition;
	private final EntityRepository<T> repository;
	private final EntityRepositoryContext repositoryContext;

	/**
	 * Fails with EntityNotFoundException when no exact or wildcard registry rule matches
	 * entityClass.
	 */
	public EntityManager(String entityClass) throws EntityNotFoundException {
		this(entityClass, null);
	}

	@SuppressWarnings("unchecked")
	public EntityManager(String entityClass, ExecutionContext executionContext) throws EntityNotFoundException {
		EntityRegistryEntry<T> entry = (EntityRegistryEntry<T>) EntityRegistry.getInstance()
				.getRegistryEntry(entityClass);

		definition = entry.getEntityClass().getEntityDefinition(entityClass, executionContext);
		repository = entry.getEntityRepository();
		repositoryContext = EntityRepositoryContext.builder()
				.entityClass(entityClass)
				.executionContext(executionContext)
				.idOav(definition.getIdOav())
				.build();
		registry = null;
	}

	private EntityManager(EntityManagerConfig config) {
		// The map is wrapped, not copied, so later changes to config.registry are still visible
		// through this view.
		registry = Collections.unmodifiableMap(config.registry);
		definition = null;
		repository = null;
		repositoryContext = null;
	}

	/**
	 * Synchronized so that concurrent calls cannot both pass the already-initialized check.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static synchronized void init(EntityManagerConfig config) {
		if (INSTANCE != null) {
			throw new EntityManagerInitException(
				"EntityManager has already been initialized. init() must be called only once at application startup.",
				null);
		}
		INSTANCE = new EntityManager<>(config);
		for (Map.Entry<Class<? extends AbstractEntity>, EntityRepository<?>> entry : config.registry.entrySet()) {
			KokosEntity kokosEntity = entry.getKey().getAnnotation(KokosEntity.class);
			if (kokosEntity != null) {
				try {
					EntityRegistry.getInstance().register(kokosEntity.type() + kokosEntity.parameter(),
							(AbstractEntity) entry.getKey().getDeclaredConstructor().newInstance(), (EntityRepository) entry.getValue());
				} catch (ReflectiveOperationException e) {
					throw new EntityManagerInitException("Cannot create a prototype of " + entry.getKey().getName(), e);
				}
			}
		}
	}

	public static EntityManager<?> getInstance() {
		if (INSTANCE == null) {
			throw new EntityManagerInitException(
				"EntityManager has not been initialized. Call EntityManager.init(config) at application startup.",
				null);
		}
		return INSTANCE;
	}

	/**
	 * Clears the current instance; the next {@link #init} call will succeed.
	 */
	static synchronized void reset() {
		// Only resets the static field; a repository obtained earlier keeps its reference.
		INSTANCE = null;
	}

	@SuppressWarnings("unchecked")
	public <E extends AbstractEntity> EntityRepository<E> getRepository(Class<E> entityClass) {
		// The lookup is by exact class; asking for a subclass or superclass of a registered entity
		// throws.
		EntityRepository<?> repo = registry.get(entityClass);
		if (repo == null) {
			throw new RepositoryNotFoundException(entityClass);
		}
		return (EntityRepository<E>) repo;
	}

	public Set<Class<? extends AbstractEntity>> getRegisteredEntityClasses() {
		// The returned set is a read-only view of the registry.
		return registry.keySet();
	}

	public EntityDefinition getDefinition() {
		return definition;
	}

	public EntityRepository<T> getRepository() {
		return repository;
	}

	@SuppressWarnings("unchecked")
	public T newInstance() {
		// The entity type is read from the repository's generic declaration, so a repository typed
		// only through a type variable yields null here.
		Class<?> entityClass = resolveEntityClass(repository.getClass());
		if (entityClass == null) {
			throw new IllegalStateException(
					"Unable to resolve entity type for repository " + repository.getClass().getName());
		}

		try {
			// Requires a no-argument constructor on the resolved class; a missing or inaccessible
			// one becomes IllegalStateException.
			return (T) entityClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create a new instance of " + entityClass.getName(), e);
		}
	}

	/**
	 * The repository runs the part of the query its data source can, and the rest in memory.
	 */
	public FindResult<T> find(EntityQuery query) throws RepositoryException {
		return repository.find(repositoryContext, query);
	}

	public T findById(Object id) throws RepositoryException {
		return repository.findById(repositoryContext, id);
	}

	public T create(T entity) throws RepositoryException {
		return repository.save(repositoryContext, entity);
	}

	public T updateById(Object id, T entity) throws RepositoryException {
		return repository.updateById(repositoryContext, id, entity);
	}

	public void deleteById(Object id) throws RepositoryException {
		repository.deleteById(repositoryContext, id);
	}

	/**
	 * One button per action of the definition: the action's key, its description, the FUN it
	 * executes and its icon, on the object of the given entity.
	 */
	public List<TelbetixDataNode> resolveActions(T entity) {
		List<TelbetixDataNode> buttons = new ArrayList<>();
		String id = entity == null ? "" : entity.getOavValue(definition.getIdOav()).map(Object::toString).orElse("");
		for (Map.Entry<String, EntityActionDefinition> action : definition.getActionDefinitions().entrySet()) {
			buttons.add(TelbetixDataNodeBuilder.builder()
					.obj(definition.getEntityClass(), "", id)
					.value(action.getKey())
					.decode(action.getValue().getDescription())
					.fun(action.getValue().getExec())
					.icon(action.getValue().getIcon())
					.build());
		}
		return buttons;
	}

	@Override
	public void close() throws IOException {
		if (repository != null) {
			repository.close();
		}
	}

	/**
	 * Interfaces are searched before the superclass, and the first concrete type argument found
	 * wins.
	 */
	private Class<?> resolveEntityClass(Class<?> repositoryClass) {
		for (Type genericInterface : repositoryClass.getGenericInterfaces()) {
			Class<?> entityClass = resolveEntityClass(genericInterface);
			if (entityClass != null) {
				return entityClass;
			}
		}

		Type genericSuperclass = repositoryClass.getGenericSuperclass();
		return genericSuperclass == null ? null : resolveEntityClass(genericSuperclass);
	}

	private Class<?> resolveEntityClass(Type type) {
		if (type instanceof ParameterizedType parameterizedType) {
			// Only a direct EntityRepository parameterization supplies the type; any other
			// parameterized type is searched through its raw class.
			if (parameterizedType.getRawType() == EntityRepository.class) {
				Type entityType = parameterizedType.getActualTypeArguments()[0];
				if (entityType instanceof Class<?>) {
					return (Class<?>) entityType;
				}
			}

			// Reached also when the argument is itself a type variable or wildcard, which keeps
			// the search going up the hierarchy.
			return resolveEntityClass(parameterizedType.getRawType());
		}

		if (type instanceof Class<?>) {
			return resolveEntityClass((Class<?>) type);
		}

		return null;
	}
}
