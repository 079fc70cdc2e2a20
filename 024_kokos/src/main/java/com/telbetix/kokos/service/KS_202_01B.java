/*
 * Serves three entity lookups on top of the platform's entity layer: LIS lists the entities of a
 * class, DET shows one entity by code, and DEC reports whether a code exists along with its
 * description. LIS and DET share emitColumns and emitRow, and they call them in that order so the
 * header goes out before any row. Both helpers walk the same list of attribute keys, so each row's
 * cells line up with the columns. LIS takes the entity class from the key of an OG object in obj1,
 * while DET and DEC build it by joining obj1's type and parameter. DEC writes a fixed four-column
 * layout instead of the definition's attributes.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.exception.KokosBadRequestException;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

@DocsService(name = "KS_202_01B")
public class KS_202_01B extends KokosService {

    @DocsServiceMethod(component = "EXB", function = "LIS", obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"), description = "Returns the list of entities for the given type+parameter combination")
    @ServiceMethod("LIS")
    public void list(final Fun fun, final ExecutionContext context) throws Exception {

        // LIS accepts obj1 only as an OG object, whose key carries the entity class. Any other
        // type is rejected, and the message repeats the type, parameter and key that were
        // received.
        if (!"OG".equals(fun.getObj1().getT())) {
            throw new KokosBadRequestException("KS_202_01B requires obj1 in OG form: 1(OG;;TYPE+PARAMETER). Received: 1(" + fun.getObj1().getT() + ";" + fun.getObj1().getP() + ";" + fun.getObj1().getK() + ")");
        }

        final String entityClass = fun.getObj1().getK();
        final EntityManager<EntityInterface> entityManager = new EntityManager<>(entityClass);
        // The context is also filled from the fun. The projections it holds are read below to
        // decide which columns to show.
        final EntityRepositoryContext repositoryContext = EntityRepositoryContext.builder().entityClass(entityClass).executionContext(context).fromFun(fun).build();

        // find is called before any column is written.
        final Iterator<EntityInterface> it = entityManager.find(repositoryContext).iterator();

        // With no projections, every attribute of the definition is shown, in the definition map's
        // key order. Otherwise only the projected attributes are shown, in projection order. For
        // example, projections [DESC, CODE] give the columns DESC then CODE.
        final List<String> projectedOavs = repositoryContext.getProjections().isEmpty() ?
                entityManager.getDefinition().getOavDefinitions().keySet().stream().toList() :
                repositoryContext.getProjections().stream().map(ProjectionModel::getOav).toList();

        emitColumns(entityManager.getDefinition(), projectedOavs);

        // Each entity the query returns becomes one row, written as it is read from the iterator.
        while (it.hasNext()) {
            final EntityInterface entity = it.next();
            emitRow(entityManager.getDefinition(), projectedOavs, entity);
        }

    }

    @DocsServiceMethod(component = "EXB", function = "DET", obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"), description = "Returns the detail of the entity")
    @ServiceMethod("DET")
    public void details(final @NonNull Fun fun, final ExecutionContext context) throws Exception {

        final String entityType = fun.getObj1().getT();
        final String entityParameter = fun.getObj1().getP();
        final String entityCode = fun.getObj1().getK();

        // The class name is type plus parameter concatenated. For example, type "AB" and parameter
        // "CD" give class "ABCD".
        final EntityManager<EntityInterface> entityManager = new EntityManager<>(entityType + entityParameter);
        // Unlike LIS, this context is not built from the fun, so no projections or filters from
        // the request apply.
        final EntityRepositoryContext repositoryContext = EntityRepositoryContext.builder().entityClass(entityType + entityParameter).executionContext(context).build();

        // A missing entity gives a header with no rows, as an empty LIS result does.
        final EntityInterface entity = entityManager.getRepository().findById(repositoryContext, entityCode);

        // DET always shows every attribute of the definition.
        final List<String> projectedOavs = entityManager.getDefinition().getOavDefinitions().keySet().stream().toList();

        emitColumns(entityManager.getDefinition(), projectedOavs);

        // emitRow reads values from the entity without a null check, so a missing entity must not
        // reach it.
        if (entity != null) {
            emitRow(entityManager.getDefinition(), projectedOavs, entity);
        }

    }

    @ServiceMethod("DEC")
    public void decode(Fun fun, ExecutionContext context) throws Exception {

        final String entityType = fun.getObj1().getT();
        final String entityParameter = fun.getObj1().getP();
        final String entityCode = fun.getObj1().getK();
        final EntityManager<EntityInterface> entityManager = new EntityManager<>(entityType + entityParameter);
        final EntityRepositoryContext repositoryContext = EntityRepositoryContext.builder().entityClass(entityType + entityParameter).executionContext(context).build();
        // null marks an entity that does not exist or cannot be read
        String description = "";

        // A failed lookup is reported as a nonexistent entity rather than as an error.
        try {

            final EntityInterface entity = entityManager.getRepository().findById(repositoryContext, entityCode);
            if (entity != null) {
                // The description comes from the attribute the definition names as its description
                // attribute. If the entity exists but that value is empty, description stays "",
                // so the entity still counts as existing.
                final Optional<Object> decodeValue = entity.getOavValue(entityManager.getDefinition().getDescriptionOav());
                if (decodeValue.isPresent()) {
                    description = decodeValue.get().toString();
                }
            } else {
                description = null;
            }

        } catch (UnsupportedOperationException | RepositoryException ignored) {
            // Only these two exception types are absorbed. Any other exception propagates out of
            // the method.
            description = null;
        }

        // The layout is fixed to four columns whatever the entity class: code, existence flag,
        // description, and the object class.
        writeDataColumns(Arrays.asList(new TelbetixDataColumn[]{TelbetixDataColumnBuilder.builder().name("COD").title("Code").obj("[OGG]").build(),
                                       TelbetixDataColumnBuilder.builder().name("ESI").title("Existence").obj("V2SI/NO").build(),
                                       TelbetixDataColumnBuilder.builder().name("DEC").title("Description").build(),
                                       TelbetixDataColumnBuilder.builder().name("OGG").title("Object").obj("OG").build()})
                        );

        // Existence is written as "1" when description is non-null and as a single space
        // otherwise, and DEC falls back to "". For example, a found entity with no description
        // gives ESI "1" and DEC "", while a missing one gives ESI " " and DEC "".
        writeDataRow(TelbetixDataRowBuilder.builder()
                .cell("COD", TelbetixDataCellBuilder.builder().obj(entityType, entityParameter).value(entityCode).build())
                .cell("ESI", TelbetixDataCellBuilder.builder().obj("V2", "SI/NO").value(description == null ? " " : "1").build())
                .cell("DEC", TelbetixDataCellBuilder.builder().value(description != null ? description : "").build())
                .cell("OGG", TelbetixDataCellBuilder.builder().value(entityType + entityParameter).build())
                .build());
    }

    /**
     * Keys with no definition, such as a projection naming an unknown attribute, are skipped here
     * and in emitRow alike, which keeps rows matched to columns. Only the column of the
     * definition's id attribute gets the fill value "K01".
     */
    private void emitColumns(final EntityDefinition definition, final List<String> oavs) throws Exception {
        for (String oav : oavs) {
            final EntityOavDefinition oavDefinition = definition.getOavDefinitions().get(oav);
            if (oavDefinition != null) {
                writeDataColumn(TelbetixDataColumnBuilder.builder().title(oavDefinition.getDescription()).name(oav).obj(oavDefinition.getEntityClass()).fill(definition.getIdOav().equals(oav) ? "K01" : null).build());
            }
        }
    }

    /**
     * Builds one row from the entity's attribute values. A present value is converted to cell text
     * through EntityConverterManager using the attribute's entity class, and a missing value
     * becomes "". The entity must be non-null.
     */
    private void emitRow(final EntityDefinition definition, final List<String> oavs, final EntityInterface entity) throws Exception {
        final TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
        for (String oav : oavs) {
            final EntityOavDefinition oavDefinition = definition.getOavDefinitions().get(oav);
            if (oavDefinition != null) {
                final Optional<Object> value = entity.getOavValue(oav);
                final String cellValue = value.isPresent() ?
                        EntityConverterManager.valueToCellValue(oavDefinition.getEntityClass(), value.get()) :
                        "";
                row.cell(oav,
                        TelbetixDataCellBuilder.builder().obj(oavDefinition.getEntityClass()).value(cellValue).tooltip(oavDefinition.isTooltipEnabled()).build());
            }
        }
        writeDataRow(row.build());
    }

}
