/*
 * Builds tooltip content for one entity. It reads the entity type, parameter and code from the
 * Fun's first object and loads that entity through an EntityManager. It then writes one data
 * column per attribute definition, one data row with the entity's values, and the buttons for the
 * actions resolved on it. The column and row helpers walk the same attribute list in the same
 * order, so every column name matches a cell key in the row.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.service.utils.EntityServiceConstants;

import java.util.List;
import java.util.Optional;

@DocsService(name = "KS_203_07",
             description = "Tooltip Content")
public class KS_203_07 extends KokosService {

    /**
     * The same function code feeds both the docs annotation and the ServiceMethod binding, so
     * changing it here changes both together.
     */
    private static final String MAT_ALL = "MAT.ALL";

    public KS_203_07() {
    }

    @DocsServiceMethod(
            component = EntityServiceConstants.MATRIX,
            function = MAT_ALL,
            obj1 = @DocsServiceParam(param = EntityServiceConstants.TYPE_PARAMETER_CODE),
            description = "Build tooltip content")
    @ServiceMethod(MAT_ALL)
    public void buildTooltipContent(Fun fun, ExecutionContext context) throws Exception {
        // T, P and K of obj1 line up with the [TYPE];[PARAMETER];[CODE] template declared for obj1
        // in the annotation.
        String entityType = fun.getObj1().getT();
        String entityParameter = fun.getObj1().getP();
        String entityCode = fun.getObj1().getK();
        // The manager key is type and parameter joined with no separator; for example, type "AB"
        // and parameter "CD" give "ABCD". Try-with-resources closes the manager only after
        // columns, row and buttons are written.
        try (EntityManager<EntityInterface> entityManager =
                new EntityManager<>(entityType + entityParameter, context)) {
            EntityInterface entity = entityManager.findById(entityCode);
            // Every attribute key of the definition is projected, in the map's iteration order,
            // and that single list drives both columns and row.
            List<String> projectedOavs = entityManager.getDefinition().getOavs().keySet().stream().toList();
            emitColumns(entityManager.getDefinition(), projectedOavs);
            emitRow(entityManager.getDefinition(), projectedOavs, entity);
            writeButtons(entityManager.resolveActions(entity));
        }
    }

    private void emitColumns(EntityDefinition definition, List<String> oavs) throws Exception {
        for (String oav : oavs) {
            EntityOavDefinition oavDefinition = definition.getOavs().get(oav);
            if (oavDefinition != null) {
                // Only the column of the definition's id attribute gets fill "K01"; all other
                // columns get a null fill.
                writeDataColumn(TelbetixDataColumnBuilder.builder()
                        .title(oavDefinition.getDisplayTitle())
                        .name(oav)
                        .obj(oavDefinition.getEntityClass())
                        .fill(definition.getIdOav().equals(oav) ? "K01" : null)
                        .tooltip(oavDefinition.isTooltipEnabled())
                        .build());
            }
        }
    }

    private void emitRow(EntityDefinition definition, List<String> oavs, EntityInterface entity)
            throws Exception {
        TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
        for (String oav : oavs) {
            EntityOavDefinition oavDefinition = definition.getOavs().get(oav);
            if (oavDefinition != null) {
                // A null entity still yields a row, with every cell set to the empty string.
                Optional<Object> value = entity != null ? entity.getOavValue(oav) : Optional.empty();
                // A missing value becomes an empty cell rather than being left out, so each
                // emitted column has a cell in the row.
                String cellValue = value.isPresent() ?
                    EntityConverterManager.valueToCellValue(oavDefinition, value.get()) : "";
                row.cell(oav, TelbetixDataCellBuilder.builder().value(cellValue).build());
            }
        }
        writeDataRow(row.build());
    }
}
