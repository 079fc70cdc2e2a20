/*
 * Builds tooltip content for one entity identified by type, parameter and code. The output is a
 * header with every attribute column, one row of values, and one button per action the entity's
 * definition declares. The entity class name is the type and parameter concatenated. emitColumns
 * and emitRow repeat the column and row logic of the list/detail service, except that emitRow here
 * also accepts a missing entity and writes a row of empty cells.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.EntityActionDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@DocsService(name = "KS_203_07", description = "Tooltip Content")
public class KS_203_07 extends KokosService {

    private static final String MAT_ALL = "MAT.ALL";

    @DocsServiceMethod(component = "EXB", function = "MAT.ALL", obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"), description = "Build tooltip content")
    @ServiceMethod("MAT.ALL")
    public void buildTooltipContent(final Fun fun, final ExecutionContext context) throws Exception {

        final String entityType = fun.getObj1().getT();
        final String entityParameter = fun.getObj1().getP();
        final String entityCode = fun.getObj1().getK();

        final EntityManager<EntityInterface> entityManager = new EntityManager<>(entityType + entityParameter);
        final EntityRepositoryContext repositoryContext = EntityRepositoryContext.builder().entityClass(entityType + entityParameter).executionContext(context).build();

        // findById may give null, and emitRow handles that case.
        final EntityInterface entity = entityManager.getRepository().findById(repositoryContext, entityCode);

        // Every attribute of the definition is shown, in the definition map's key order.
        final List<String> projectedOavs = entityManager.getDefinition().getOavDefinitions().keySet().stream().toList();

        emitColumns(entityManager.getDefinition(), projectedOavs);

        // The row is written even when no entity was found, so the tooltip always has exactly one
        // row.
        emitRow(entityManager.getDefinition(), projectedOavs, entity);

        final List<TelbetixDataNode> buttons = new ArrayList<>();
        // Each declared action becomes a button. The button's value is the action key, its decode
        // is the description, its fun is the action's exec, and its icon is the action's icon.
        for (Map.Entry<String, EntityActionDefinition> action : entityManager.getDefinition().getActionDefinitions().entrySet()) {
            buttons.add(TelbetixDataNodeBuilder.builder()
                    .obj(entityType + entityParameter)
                    .value(action.getKey())
                    .decode(action.getValue().getDescription())
                    .fun(action.getValue().getExec())
                    .icon(action.getValue().getIcon())
                    .build());
        }

        // Buttons are written only when the definition declares at least one action.
        if (!buttons.isEmpty()) {
            writeButtons(buttons);
        }

    }

    /**
     * Attributes without a definition are skipped here and in emitRow, so cells stay aligned with
     * columns. The id attribute's column gets the fill value "K01".
     */
    private void emitColumns(final EntityDefinition definition, final List<String> oavs) throws Exception {
        for (String oav : oavs) {
            final EntityOavDefinition oavDefinition = definition.getOavDefinitions().get(oav);
            if (oavDefinition != null) {
                writeDataColumn(TelbetixDataColumnBuilder.builder().title(oavDefinition.getDescription()).name(oav).obj(oavDefinition.getEntityClass()).fill(definition.getIdOav().equals(oav) ? "K01" : null).build());
            }
        }
    }

    private void emitRow(final EntityDefinition definition, final List<String> oavs, final EntityInterface entity) throws Exception {
        final TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
        for (String oav : oavs) {
            final EntityOavDefinition oavDefinition = definition.getOavDefinitions().get(oav);
            if (oavDefinition != null) {
                // With a null entity every value is treated as absent, which gives an empty cell.
                final Optional<Object> value = entity != null ? entity.getOavValue(oav) : Optional.empty();
                final String cellValue = value.isPresent() ?
                        EntityConverterManager.valueToCellValue(oavDefinition.getEntityClass(), value.get()) :
                        "";
                row.cell(oav,
                        TelbetixDataCellBuilder.builder().obj(oavDefinition.getEntityClass()).value(cellValue).tooltip(oavDefinition.isTooltipEnabled()).build());
            }
        }
        // The row is written once, after all of its cells are added.
        writeDataRow(row.build());
    }
}
