/*
 * Supports additional columns for an entity class. LIS.GER lists every attribute of the class as a
 * leaf tree node, and LIS.FLT lists only those whose description contains a search text. GET.GER
 * reads one attribute's values for a pipe-separated list of entity codes. It runs a single query
 * with an in-list filter on the id attribute and indexes the results by id. It then writes rows in
 * the order of the input codes, so a code with no match still gets a row.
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
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.ProjectionModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.exception.KokosBadRequestException;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@DocsService(name = "KS_203_06", description = "Additional Columns")
public class KS_203_06 extends KokosService {

    /**
     * GET.GER writes exactly these two columns, and every row it writes fills cells under these
     * same names.
     */
    private static final String COLUMN_CODE = "CODICE";
    private static final String COLUMN_DESCRIPTION = "DESCRI";

    private static final String LIS_GER_METHOD = "LIS.GER";
    private static final String GET_GER_METHOD = "GET.GER";
    private static final String FILTERED_LIST_METHOD = "LIS.FLT";

    /**
     * String.split takes a regex, so the pipe is escaped. A bare "|" would match the empty string
     * and split the input into single characters.
     */
    private static final String PIPE_DELIMITER = "\\|";
    /**
     * Key read from the bracketed key-value input of LIS.FLT.
     */
    private static final String FILTER = "FLT";

    @DocsServiceMethod(component = "TRE", function = "LIS.GER", obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"), description = "Reads the list of additional columns for the entity")
    @ServiceMethod("LIS.GER")
    public void addedColumnsList(final Fun fun, final ExecutionContext context) throws Exception {
        // The class comes from obj1's key, and obj1's type is not checked here.
        final String entityClass = fun.getObj1().getK();

        final EntityManager<EntityInterface> em = new EntityManager<>(entityClass);
        final EntityDefinition def = em.getDefinition();

        // Each attribute becomes a forced leaf node. Its value is the attribute key, its decode is
        // the description, and its object is OA with the attribute's entity class.
        for (Map.Entry<String, EntityOavDefinition> oav : def.getOavDefinitions().entrySet()) {
            writeDataNode(TelbetixDataNodeBuilder.builder()
                    .obj("OA", oav.getValue().getEntityClass())
                    .decode(oav.getValue().getDescription())
                    .value(oav.getKey())
                    .forcedLeaf(true)
                    .build(), false);
        }

    }

    @DocsServiceMethod(component = "EXB", function = "GET.GER", obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"), obj2 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"), obj3 = @DocsServiceParam(param = ";;[ENTITY_CLASS]"), description = "Reads the additional column values for the given entity codes")
    @ServiceMethod("GET.GER")
    public void addedColumnsResponse(final Fun fun, final ExecutionContext context) throws Exception {
        final String entityClass = fun.getObj1().getK();
        // obj2's key names the single attribute whose values are returned.
        final String oav = fun.getObj2().getK();

        // For example, INPUT "A1| A2||" splits into "A1", " A2" and "", then drops the blank and
        // trims, giving [A1, A2]. Duplicate codes are kept, so each duplicate produces its own
        // row.
        final List<String> ids = Arrays.stream(fun.getINPUT().split(PIPE_DELIMITER)).filter(c -> !c.isBlank()).map(String::trim).toList();

        final EntityManager<EntityInterface> em = new EntityManager<>(entityClass);
        final EntityOavDefinition oavDef = em.getDefinition().getOavDefinitions().get(oav);
        // An unknown attribute is rejected before any column is written.
        if (oavDef == null) {
            throw new KokosBadRequestException("OAV %s not found in %s".formatted(oav, entityClass));
        }

        writeDataColumn(TelbetixDataColumnBuilder.builder().name(COLUMN_CODE).title("Code").obj(oavDef.getEntityClass()).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(COLUMN_DESCRIPTION).title(oavDef.getDescription()).obj(oavDef.getEntityClass()).build());

        // The query projects only the requested attribute.
        final List<ProjectionModel> projections = List.of(new ProjectionModel(oav, true));
        // The filter keeps only entities whose id is in the code list. The wildcard cast is needed
        // because a List<String> cannot be passed directly where List<Object> is expected.
        final List<FilterModel> filters = List.of(new FilterModel(em.getDefinition().getIdOav(), Operator.inlist, (List<Object>) (List<?>) ids, null));

        final EntityRepositoryContext repositoryContext = EntityRepositoryContext.builder()
                .entityClass(entityClass)
                .executionContext(context)
                .projections(projections)
                .filters(filters)
                .build();

        final Iterator<EntityInterface> iterator = em.find(repositoryContext).iterator();

        // Keyed by the id's toString so lookups match the trimmed input strings. Entities without
        // an id value are left out, and a repeated id keeps the last entity read.
        Map<String, EntityInterface> entityMap = new HashMap<>();
        while (iterator.hasNext()) {
            final EntityInterface entity = iterator.next();
            final Optional<Object> id = entity.getOavValue(em.getDefinition().getIdOav());
            id.ifPresent(o -> entityMap.put(o.toString(), entity));
        }

        // Rows follow the input order, not the order of the query results.
        for (String id : ids) {
            final EntityInterface entity = entityMap.get(id);

            // A code with no matching entity still gets a row: the code, an empty description, and
            // no tooltip.
            if (entity == null) {
                writeDataRow(TelbetixDataRowBuilder.builder()
                        .cell(COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(entityClass).value(id).build())
                        .cell(COLUMN_DESCRIPTION, TelbetixDataCellBuilder.builder().value("").build())
                        .build());
                continue;
            }

            final Optional<Object> value = entity.getOavValue(oav);
            final String cellValue = value.isPresent() ? EntityConverterManager.valueToCellValue(oavDef.getEntityClass(), value.get()) : "";

            TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();

            // On a found entity the code cell always has its tooltip enabled, while the value cell
            // follows the attribute's setting.
            rowBuilder.cell(COLUMN_CODE,
                    TelbetixDataCellBuilder.builder()
                            .obj(entityClass)
                            .value(id)
                            .tooltip(true)
                            .build());
            rowBuilder.cell(COLUMN_DESCRIPTION, TelbetixDataCellBuilder.builder().obj(oavDef.getEntityClass()).value(cellValue).tooltip(oavDef.isTooltipEnabled()).build());

            writeDataRow(rowBuilder.build());
        }
    }

    @DocsServiceMethod(component = "TRE", function = "LIS.FLT", obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"), description = "Reads the list of additional columns for the entity filtered by the specified text contained in their description")
    @ServiceMethod("LIS.FLT")
    public void filterColumns(final Fun fun, final ExecutionContext context) throws Exception {
        final String entityClass = fun.getObj1().getK();
        // The search text is the FLT entry of the bracketed key-value INPUT.
        final String text = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get(FILTER);

        // A missing or blank search text writes no nodes at all, rather than listing every
        // attribute.
        if (text == null || text.isBlank()) return;

        final EntityManager<EntityInterface> em = new EntityManager<>(entityClass);

        for (Map.Entry<String, EntityOavDefinition> oav : em.getDefinition().getOavDefinitions().entrySet()) {
            // Matching is a case-insensitive substring test on the description. For example, text
            // "cod" matches "Codice".
            if (oav.getValue().getDescription().toLowerCase().contains(text.toLowerCase())) {
                writeDataNode(TelbetixDataNodeBuilder.builder()
                        .obj("OA", oav.getValue().getEntityClass())
                        .value(oav.getKey())
                        .decode(oav.getValue().getDescription())
                        .forcedLeaf(true)
                        .build(), false);
            }
        }

    }

}
