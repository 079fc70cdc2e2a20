/*
 * Defines the base contract for a storage back end that reads and writes EntitySlice objects
 * described by a WanderlustEntitySliceDefinition. The read methods, findById and find, take an
 * ExecutionContext plus a list of required field names. The write methods (create, update, delete)
 * and check take an EntityRepositoryContext instead. Each instance records the
 * DataSourceDefinition type it serves. The class implements AutoCloseable but does not define
 * close, so every concrete subclass has to supply it.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.List;

public abstract class WanderlustSliceRepository implements AutoCloseable {

  private final Class<? extends DataSourceDefinition> dataSourceDefinitionClass;

  /**
   * Subclasses pass the DataSourceDefinition type they handle, and it is stored exactly as given,
   * with no null check. WanderlustSliceRepositoryFactory creates subclasses through their
   * no-argument constructor, so that constructor has to supply this value itself.
   */
  protected WanderlustSliceRepository(
      Class<? extends DataSourceDefinition> dataSourceDefinitionClass) {
    this.dataSourceDefinitionClass = dataSourceDefinitionClass;
  }

  public abstract EntitySlice findById(
      ExecutionContext executionContext,
      WanderlustEntitySliceDefinition entitySliceDefinition,
      List<String> requiredFields,
      Object id)
      throws Exception;

  public abstract FindResult<EntitySlice> find(
      ExecutionContext executionContext,
      EntityQuery query,
      WanderlustEntitySliceDefinition entitySliceDefinition,
      List<String> requiredFields)
      throws Exception;

  public abstract EntitySlice create(
      EntityRepositoryContext context,
      WanderlustEntitySliceDefinition entitySliceDefinition,
      EntitySlice entitySlice)
      throws Exception;

  public abstract void update(
      EntityRepositoryContext context,
      WanderlustEntitySliceDefinition entitySliceDefinition,
      Object id,
      EntitySlice entitySlice)
      throws Exception;

  public abstract void delete(
      EntityRepositoryContext context,
      WanderlustEntitySliceDefinition entitySliceDefinition,
      Object id)
      throws Exception;

  public abstract void check(
      EntityRepositoryContext context,
      WanderlustEntitySliceDefinition entitySliceDefinition,
      Object id)
      throws Exception;

  public Class<? extends DataSourceDefinition> getDataSourceDefinitionClass() {
    return dataSourceDefinitionClass;
  }

  /**
   * Returns true for any argument, including null, so nested OAV support is on unless a subclass
   * overrides this for particular definitions.
   */
  public boolean supportsNestedOav(DataSourceDefinition dataSourceDefinition) {
    return true;
  }
}
