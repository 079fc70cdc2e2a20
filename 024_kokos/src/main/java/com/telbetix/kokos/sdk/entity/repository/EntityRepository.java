package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;

import java.util.Set;

/**
 * The Interface EntityRepository.
 *
 * @param <T> the generic type
 */
public interface EntityRepository<T extends EntityInterface> {

	/**
	 * Find.
	 *
	 * @param context the context
	 * @return the iterable
	 * @throws RepositoryException
	 */
	public Iterable<T> find(EntityRepositoryContext context) throws RepositoryException;

	/**
	 * Find by id.
	 *
	 * @param context the context
	 * @param id the id
	 * @return the t
	 * @throws RepositoryException
	 */
	public T findById(EntityRepositoryContext context, String id) throws RepositoryException;

	/**
	 * Save.
	 *
	 * @param context the context
	 * @param t the t
	 * @return the t
	 * @throws RepositoryException
	 */
	public T save(EntityRepositoryContext context, T t) throws RepositoryException;

	/**
	 * Delete by id.
	 *
	 * @param context the context
	 * @param id the id
	 * @throws RepositoryException
	 */
	public void deleteById(EntityRepositoryContext context, String id) throws RepositoryException;

	/**
	 * Update an entity with the given id according to the requested strategy.
	 */
	public T updateById(EntityRepositoryContext context, String id, T entity) throws RepositoryException;

	/**
	 * Provides the update strategies supported by the repository. Repositories can override this
         * method to support further strategies.
         *
         * @return supported strategies, defaulting to PATCH only
         */
        public default java.util.Set<UpdateStrategy> getSupportedUpdateStrategies() {
                // Repositories that do not override this method reject REPLACE in
                // resolveUpdateStrategy.
                return java.util.Set.of(UpdateStrategy.PATCH);
        }

        /**
         * Declares the strategy to use when none is explicitly provided by the request.
         * Repositories can override this method to provide a more appropriate baseline.
         *
         * @return the default update strategy
         */
        public default UpdateStrategy getDefaultUpdateStrategy() {
                return UpdateStrategy.PATCH;
        }

        /**
         * Resolves the update strategy to apply for the current invocation, honouring the repository
         * default while still allowing per-request overrides through the provided
         * {@link EntityRepositoryContext}.
         *
         * @param context repository context possibly containing an explicit strategy
         * @return the effective strategy to apply
         * @throws RepositoryException when the requested strategy is not supported
         */
        public default UpdateStrategy resolveUpdateStrategy(EntityRepositoryContext context) throws RepositoryException {
                UpdateStrategy requestedStrategy = context == null ? null : context.getUpdateStrategy();
                // A null default from an override falls back to PATCH, so the resolved strategy is
                // never null.
                UpdateStrategy defaultStrategy = getDefaultUpdateStrategy() == null
                                ? UpdateStrategy.PATCH
                                : getDefaultUpdateStrategy();
                // An explicit strategy in the context always takes precedence over the repository
                // default.
                UpdateStrategy resolvedStrategy = requestedStrategy == null ? defaultStrategy : requestedStrategy;
                // The check also applies to the default, so an unsupported default still throws
                // here.
                if (!getSupportedUpdateStrategies().contains(resolvedStrategy)) {
                        throw new RepositoryException(
                                        "Update strategy " + resolvedStrategy + " is not supported by " + this.getClass().getName());
                }
                return resolvedStrategy;
        }

	/**
	 * Gets the supported capabilities.
	 *
	 * @return the supported capabilities
	 */
	public Set<EntityRepositoryCapability> getSupportedCapabilities();

}
