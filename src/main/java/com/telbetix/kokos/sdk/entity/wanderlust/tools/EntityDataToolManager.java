/*
 * Exposes an entity manager as a tool whose methods each delegate to one manager call. init must
 * run first: it builds the manager from the concatenated entity type and parameter and keeps it in
 * a field. Every other method, close included, uses that field, so calling any of them before init
 * fails with a NullPointerException.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.tools;

import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

@SdkTool(name = "Entity",
        description = "Entity tool allows someone to interact with Kokos entities.")
public class EntityDataToolManager extends DataToolManager {

    /**
     * Set by init and used by every other method; each call to init replaces it.
     */
    private EntityManager<Entity> entityManager;

    /**
     * Joins type and parameter into one entity class string with no separator. For example, CN and
     * CLI give CNCLI, and OG with an empty parameter gives OG. The manager is stored in the field
     * and also returned.
     */
    @SdkToolMethod(description = "Initialize a new EntityManager instance for the given execution context and entity type.",
            returns = "com.telbetix.kokos.sdk.entity.wanderlust.model.EntityManager",
            params = {
                    @SdkToolMethod.Param(name = "executionContext",
                            description = "The execution context in which the entity manager is initialized.",
                            type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
                    @SdkToolMethod.Param(name = "entityType",
                            description = "The type (T) of entity to manage; ex CN, D8, MB, OG."),
                    @SdkToolMethod.Param(name = "entityParameter",
                            description = "The parameter (P) of entity to manage; ex CLI, *YYMD, SCP_SCH.")
            }
    )
    public EntityManager<Entity> init(ExecutionContext executionContext, String entityType, String entityParameter) throws Exception {
        entityManager = new EntityManager<>(entityType + entityParameter, executionContext);
        return entityManager;
    }

    /**
     * The id is passed through unchanged; no method here checks that init has run.
     */
    @SdkToolMethod(description = "Find an entity by its id.",
            params = {
                    @SdkToolMethod.Param(name = "id",
                            description = "The id of the entity.")
            }, returns = "com.telbetix.kokos.com.telbetix.kokos.sdk.entity.wanderlust.model.entities.Entity")
    public Entity findById(String id) throws Exception {
        return entityManager.findById(id);
    }

    /**
     * The query, with its filters, ordering, paging and projections, is handed to the manager
     * unchanged.
     */
    @SdkToolMethod(description = "Find the entities matching the given query.",
            params = {
                    @SdkToolMethod.Param(name = "query",
                            description = "Filters, order by, pagination and projections to apply.",
                            type = "com.telbetix.kokos.sdk.entity.query.EntityQuery")
            }, returns = "com.telbetix.kokos.sdk.entity.repository.FindResult<com.telbetix.kokos.com.telbetix.kokos.sdk.entity.wanderlust.model.entities.Entity>")
    public FindResult<Entity> find(EntityQuery query) throws Exception {
        return entityManager.find(query);
    }

    /**
     * Returns the entity that the manager returns for the create, not the argument.
     */
    @SdkToolMethod(description = "Create a new entity.",
            params = {
                    @SdkToolMethod.Param(name = "e",
                            description = "The model of generic entity.",
                            type = "com.telbetix.kokos.com.telbetix.kokos.sdk.entity.wanderlust.model.entities.Entity")
            }, returns = "com.telbetix.kokos.com.telbetix.kokos.sdk.entity.wanderlust.model.entities.Entity")
    public Entity create(Entity e) throws Exception {
        return entityManager.create(e);
    }

    /**
     * Maps to updateById on the manager. The id is typed Object here, while findById takes a
     * String.
     */
    @SdkToolMethod(description = "Update an existing entity.",
            params = {
                    @SdkToolMethod.Param(name = "id",
                            description = "The id of the entity to update."),
                    @SdkToolMethod.Param(name = "e",
                            description = "The generic entity model.",
                            type = "com.telbetix.kokos.com.telbetix.kokos.sdk.entity.wanderlust.model.entities.Entity")
            })
    public void update(Object id, Entity e) throws Exception {
        entityManager.updateById(id, e);
    }

    /**
     * Maps to deleteById on the manager.
     */
    @SdkToolMethod(description = "Delete an entity by its id.",
            params = {
                    @SdkToolMethod.Param(name = "id",
                            description = "The id of the entity to delete.")
            })
    public void delete(Object id) throws Exception {
        entityManager.deleteById(id);
    }

    /**
     * Closes the current manager; calling init again gives the tool a new one.
     */
    @SdkToolMethod(description = "Close the tool and release its resources.")
    public void close() throws Exception {
        entityManager.close();
    }

}
