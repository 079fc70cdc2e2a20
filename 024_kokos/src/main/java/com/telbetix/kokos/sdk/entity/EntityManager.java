package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.entity.engine.InMemoryQueryEngine;
import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Binds a registered entity rule to its repository and applies in-memory query processing to what
 * the repository returns.
 */
@SuppressWarnings("java:S1452")
public class EntityManager<T extends EntityInterface> {

	private final EntityDefinition definition;
	private final EntityRepository<T> repository;
	private final InMemoryQueryEngine<T> queryEngine;

	/**
	 * Fails with EntityNotFoundException when no exact or wildcard registry rule matches
	 * entityClass.
	 */
	public EntityManager(String entityClass) throws EntityNotFoundException {
		EntityRegistryEntry<T> entry = (EntityRegistryEntry<T>) EntityRegistry.getInstance()
				.getRegistryEntry(entityClass);

		definition = entry.getEntityClass().getEntityDefinition(entityClass);
		repository = entry.getEntityRepository();

		// The engine is created per manager, so no query state is shared between managers.
		queryEngine = new InMemoryQueryEngine<>();
	}

	public EntityDefinition getDefinition() {
		return definition;
	}

	public EntityRepository<T> getRepository() {
		return repository;
	}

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
	 * The repository result is passed with its capability set, so the engine can handle whatever
	 * the repository itself leaves undone.
	 */
	public Iterable<T> find(EntityRepositoryContext context) throws RepositoryException {
		final Iterable<T> elements = repository.find(context);
		final Set<EntityRepositoryCapability> caps = repository.getSupportedCapabilities();

		return queryEngine.process(elements, context, caps);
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
