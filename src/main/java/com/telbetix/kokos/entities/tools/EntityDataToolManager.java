/*
 * Exposes entity operations as an SDK tool by forwarding each call to one EntityManager held in a
 * field. init builds that manager from the execution context, entity type and parameter, so it
 * must run first; until then the field is null and every other call fails with a
 * NullPointerException. Calling init again replaces the held manager, and later calls go to the
 * new one. Return values and exceptions come straight from EntityManager, and this class adds no
 * checks, caching or conversion. close forwards to the manager and ends that sequence.
 */
package com.telbetix.kokos.entities.tools;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SdkTool(name = "Entity", description = "Entity tool allows someone to interact with Kokos entities.")
public class EntityDataToolManager extends DataToolManager {

	/**
	 * Set only by init and read by every other method, so one tool instance works on one entity
	 * type and parameter at a time, and all callers of the instance share it.
	 */
	private EntityManager entityManager;

	@SdkToolMethod(description = "Initialize a new EntityManager instance for the given execution context and entity type.",
			params = {
					@SdkToolMethod.Param(
							name = "executionContext",
							description = "The execution context in which the entity manager is initialized.",
							type = "com.telbetix.kokos.sdk.model.ExecutionContext"
					),
					@SdkToolMethod.Param(
							name = "entityType",
							description = "The type (T) of entity to manage; ex CN, D8, MB, OG."
					),
					@SdkToolMethod.Param(
							name = "entityParameter",
							description = "The parameter (P) of entity to manage; ex CLI, *YYMD, SCP_SCH."
					)
			},
			returns = "com.telbetix.kokos.entities.model.EntityManager")
	public EntityManager init(final ExecutionContext executionContext, final String entityType,
			final String entityParameter) throws Exception {
		// A new manager is built on each call from the three arguments as given. If its
		// constructor throws, the assignment never happens and the previous manager stays in
		// place.
		entityManager = new EntityManager(executionContext, entityType, entityParameter);
		return entityManager;
	}

	@SdkToolMethod(description = "Find an entity by its id.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context associated with the entity.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "id",
							description = "The id of the entity."
					)
			},
			returns = "com.telbetix.kokos.entities.model.Entity")
	public Entity findById(final EntityContext entityContext, final String id) throws Exception {
		// The annotation above only describes the call for the SDK. Behaviour for an unknown id is
		// whatever EntityManager.findById does.
		return entityManager.findById(entityContext, id);
	}

	@SdkToolMethod(description = "Find multiple entities by their ids and order by OAV based on some criteria.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context associated with the entities.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "ids",
							description = "The list of entity ids."
					),
					@SdkToolMethod.Param(
							name = "orderByOavs",
							description = "Ordering criteria for OAV's.",
							type = "java.util.List<com.telbetix.kokos.entities.model.RawOrderByModel>"
					)
			},
			returns = "java.util.Iterator<com.telbetix.kokos.entities.model.Entity>")
	public Iterator<Entity> findMany(final EntityContext entityContext, final List<String> ids,
			final List<RawOrderByModel> orderByOavs) throws Exception {
		// Only three arguments are exposed, and null is passed for the fourth parameter of
		// EntityManager.findMany, so that option cannot be set through this tool.
		return entityManager.findMany(entityContext, ids, orderByOavs, null);
	}

	@SdkToolMethod(description = "Find all entities in the given context.",
			params =
			@SdkToolMethod.Param(
					name = "entityContext",
					description = "The context associated with the entities.",
					type = "com.telbetix.kokos.entities.model.EntityContext"
			),
			returns = "java.util.Iterator<com.telbetix.kokos.entities.model.Entity>")
	public Iterator<Entity> find(final EntityContext entityContext) throws Exception {
		// Overload with no filters or ordering; the three find overloads differ only in how many
		// arguments they forward.
		return entityManager.find(entityContext);
	}

	@SdkToolMethod(
			description = "Find entities by applying filters and order by OAV based on some criteria.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext", 
							description = "The context associated with the entities.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "filters", 
							description = "List of filtering criteria.",
							type = "java.util.List<com.telbetix.kokos.entities.model.RawFilterModel>"
					),
					@SdkToolMethod.Param(
							name = "orderByOavs", 
							description = "Ordering criteria for OAV's.",
							type = "java.util.List<com.telbetix.kokos.entities.model.RawOrderByModel>"
					),
			},
			returns = "java.util.Iterator<com.telbetix.kokos.entities.model.Entity>")
	public Iterator<Entity> find(final EntityContext entityContext,  
			final List<RawFilterModel> filters, 
			final List<RawOrderByModel> orderByOavs) throws Exception {
		// Filters and ordering lists are forwarded exactly as received, including null or empty
		// lists.
		return entityManager.find(entityContext, filters, orderByOavs);
	}

	@SdkToolMethod(
			description = "Find entities by applying filters, order by OAV based on some criteria and projections.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context associated with the entities.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "filters",
							description = "List of filtering criteria.",
							type = "java.util.List<com.telbetix.kokos.entities.model.RawFilterModel>"
					),
					@SdkToolMethod.Param(
							name = "orderByOavs",
							description = "Ordering criteria for OAV's.",
							type = "java.util.List<com.telbetix.kokos.entities.model.RawOrderByModel>"
					),
					@SdkToolMethod.Param(
							name = "projectOavs",
							description = "Optional projections to limit returned fields.",
							type = "java.util.List<com.telbetix.kokos.entities.model.ProjectionModel>"
					)
			},
			returns = "java.util.Iterator<com.telbetix.kokos.entities.model.Entity>")
	public Iterator<Entity> find(final EntityContext entityContext,
			final List<RawFilterModel> filters,
			final List<RawOrderByModel> orderByOavs,
			final List<ProjectionModel> projectOavs) throws Exception {
		// Same as the previous overload, with projectOavs also passed straight to
		// EntityManager.find.
		return entityManager.find(entityContext, filters, orderByOavs, projectOavs);
	}

	@SdkToolMethod(
			description = "Create a new entity.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context where the entity will be created.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "id",
							description = "The id of the new entity."
					),
					@SdkToolMethod.Param(
							name = "rawOavs",
							description = "The attributes (OAV's) of the new entity as key-value pairs.",
							type = "java.util.Map<String, String>")
			},
			returns = "com.telbetix.kokos.entities.model.Entity")
	public Entity create(final EntityContext entityContext, final String id, final Map<String, String> rawOavs) throws Exception {
		// rawOavs is forwarded as a plain string map, with no conversion or validation in this
		// class.
		return entityManager.create(entityContext, id, rawOavs);		
	}

	@SdkToolMethod(
			description = "Update an existing entity.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context associated with the entity.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "id",
							description = "The id of the entity to update."
					),
					@SdkToolMethod.Param(
							name = "rawOavs",
							description = "The attributes (OAV's) of the new entity as key-value pairs.", 
							type = "java.util.Map<String, String>")
			})
	public void update(final EntityContext entityContext, final String id, final Map<String, String> rawOavs) throws Exception {
		// Nothing is returned, so success shows only as the absence of an exception from
		// EntityManager.update.
		entityManager.update(entityContext, id, rawOavs);		
	}

	@SdkToolMethod(
			description = "Delete an entity by its id.",	
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context associated with the entity.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "id",
							description = "The id of the entity to delete."
					)
			})
	public void delete(final EntityContext entityContext, final String id) throws Exception {
		// Like update, delete reports failure only by throwing.
		entityManager.delete(entityContext, id);
	}

	@SdkToolMethod(
			description = "Validates entity data against defined validation rules without persisting it. "
					+ "Checks the provided attributes (OAVs), including references to other entities, "
					+ "and throws exceptions if any data is invalid.",
			params = {
					@SdkToolMethod.Param(
							name = "entityContext",
							description = "The context for validation.",
							type = "com.telbetix.kokos.entities.model.EntityContext"
					),
					@SdkToolMethod.Param(
							name = "rawOavs",
							description = "The attributes (OAVs) to validate as key-value pairs.",
							type = "java.util.Map<String, String>"
					)
			})
	public void check(final EntityContext entityContext, final Map<String, String> rawOavs) throws Exception {
		// check takes no id and returns nothing, so its only result is whether EntityManager.check
		// throws.
		entityManager.check(entityContext, rawOavs);
	}

	@SdkToolMethod(description = "Close the tool and release its resources.")
	public void close() throws Exception {
		// The manager is closed but the field keeps its reference; only a new init call gives the
		// tool a fresh manager.
		entityManager.close();
	}

}
