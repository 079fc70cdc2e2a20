/*
 * Exposes the generic entity operations as an SdkTool whose methods all delegate to one
 * EntityManager held in a field. init must run first, because it builds the manager from the
 * entity type and parameter and stores it. findById, find, create, update, delete and close each
 * call through that field, so calling any of them before init throws NullPointerException. Each
 * call passes its own EntityRepositoryContext, while the execution context is fixed when init
 * builds the manager.
 */
package com.telbetix.kokos.entities.tools;

import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.tools.DataToolManager;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

@SdkTool(
    name = "Entity",
    description = "Entity tool allows someone to interact with Kokos entities.")
public class EntityDataToolManager extends DataToolManager {

  /**
   * Set only by init and shared by every later call on this instance; a second init replaces it,
   * and close then reaches only the newest manager.
   */
  private EntityManager<Entity> entityManager;

  /**
   * The method described its work simply by opening an EntityManager realized by
   * passing the EntityType and Parameter of the entity to init in execution
   * context.
   * 
   * @param executionContext ExecutionContext described the current state and
   *                         information of micro executor.
   * @param entityType       The type (T) of entity to manage; ex CN, D8, MB, OG.
   * @param entityParameter  The parameter (P) of entity to manage; ex CLI, *YYMD,
   *                         SCP_SCH.
   * @return an EntityManager of generic entity.
   * @throws Exception
   */
  @SdkToolMethod(description = "Initialize a new EntityManager instance for the given execution context and entity type.", params = {
      @SdkToolMethod.Param(name = "executionContext", description = "The execution context in which the entity manager is initialized.", type = "com.telbetix.kokos.sdk.model.ExecutionContext"),
      @SdkToolMethod.Param(name = "entityType", description = "The type (T) of entity to manage; ex CN, D8, MB, OG."),
      @SdkToolMethod.Param(name = "entityParameter", description = "The parameter (P) of entity to manage; ex CLI, *YYMD, SCP_SCH.")
  },returns = "com.telbetix.kokos.entities.model.EntityManager")
  public EntityManager<Entity> init(ExecutionContext executionContext, String entityType, String entityParameter) throws Exception {
  
    // The entity class is the plain concatenation of type and parameter, for example "CN" and
    // "CLI" give "CNCLI", with no separator and no check on either part.
    entityManager = new EntityManager<Entity>(entityType + entityParameter, executionContext);
    
    // Returned as well as stored, so callers may use the manager directly or keep working through
    // this tool.
    return entityManager;
  }

  @SdkToolMethod(description = "Find an entity by its id.",returns = "com.telbetix.kokos.entities.model.Entity", params = {
      @SdkToolMethod.Param(name = "entityContext",
          description = "The context associated with the entity.",
          type = "com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext"),
      @SdkToolMethod.Param(name = "id", description = "The id of the entity.")
  })
  public Entity findById(EntityRepositoryContext entityContext, String id) throws Exception {
    
    // Delegates unchanged; what a missing id yields is decided by EntityManager.
    return entityManager.findById(entityContext, id);

  }


  @SdkToolMethod(description = "Find all entities in the given context.",returns = "java.util.Iterator<com.telbetix.kokos.entities.model.Entity>",
      params = {
          @SdkToolMethod.Param(name = "entityContext",
              description = "The context associated with the entities.",
              type = "com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext")
      })
  public Iterable<Entity> find(EntityRepositoryContext entityContext) throws Exception {

    // Hands back the manager's Iterable as is, so any reading it does happens when the caller
    // iterates.
    return entityManager.find(entityContext);

  }
  

  @SdkToolMethod(description = "Create a new entity.",returns = "com.telbetix.kokos.entities.model.Entity", params = {
      @SdkToolMethod.Param(name = "entityContext",
          description = "The context where the entity will be created.",
          type = "com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext"),
      @SdkToolMethod.Param(name = "e",
          description = "The model of generic entity.",
          type = "com.telbetix.kokos.entities.model.Entity")
  })
  public Entity create(EntityRepositoryContext entityContext, Entity e) throws Exception {

    // Returns the manager's result for create rather than e itself.
    return entityManager.create(entityContext, e);

  }
  
  @SdkToolMethod(description = "Update an existing entity.",
      params = {
          @SdkToolMethod.Param(name = "entityContext",
              description = "The context associated with the entity.",
              type = "com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext"),
          @SdkToolMethod.Param(name = "id", description = "The id of the entity to update."),
          @SdkToolMethod.Param(name = "e",
              description = "The generic entity model.",
              type = "com.telbetix.kokos.entities.model.Entity")
      })
  public void update(EntityRepositoryContext entityContext, Object id, Entity e) throws Exception {

    // id is typed Object here, unlike the String of findById, and is passed to updateById
    // untouched.
    entityManager.updateById(entityContext, id, e);

  }

  @SdkToolMethod(description = "Delete an entity by its id.",
      params = {
          @SdkToolMethod.Param(name = "entityContext",
              description = "The context associated with the entity.",
              type = "com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext"),
          @SdkToolMethod.Param(name = "id", description = "The id of the entity to delete.")
      })
  public void delete(EntityRepositoryContext entityContext, Object id) throws Exception {
    
    // Removal goes by id alone; no entity body is needed.
    entityManager.deleteById(entityContext, id);

  }

  @SdkToolMethod(description = "Close the tool and release its resources.")
  public void close() throws Exception {

    // After this the field still points to the closed manager, so later calls reach a closed
    // manager until init runs again.
    entityManager.close();

  }
}
