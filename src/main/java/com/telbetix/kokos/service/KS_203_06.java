/*
 * Serves the additional columns of an entity class, with the class always taken from obj1's code.
 * LIS.GER writes every OAV of the class as a leaf tree node carrying its description, and LIS.FLT
 * does the same only for OAVs whose description contains the FLT text from the input, ignoring
 * case. GET.GER takes pipe-separated entity codes from the input and writes a two-column table
 * pairing each code with the value of the OAV named by obj2's code. Each method opens and closes
 * its own EntityManager, so calls share only the constant names.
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
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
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
     * Internal names of the two GET.GER columns; each row's cells must use the same names to fall
     * under those columns.
     */
    private static final String COLUMN_CODE = "CODICE";
    private static final String COLUMN_DESCRIPTION = "DESCRI";

    // Methods names
    private static final String LIS_GER_METHOD = "LIS.GER";
    /**
     * Method name constants, shared by the ServiceMethod and DocsServiceMethod annotations so the
     * two stay in step.
     */
    private static final String GET_GER_METHOD = "GET.GER";
    private static final String FILTERED_LIST_METHOD = "LIS.FLT";

    /**
     * Escaped because String.split takes a regex, and a bare "|" would be an empty alternation
     * that splits between every character.
     */
    private static final String PIPE_DELIMITER = "\\|";
    /**
     * Key read from the bracketed input to get the text that LIS.FLT matches against OAV
     * descriptions.
     */
    private static final String FILTER = "FLT";

    @DocsServiceMethod(component = "TRE",
            function = "LIS.GER",
            obj1 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
            description = "Reads the list of additional columns for the entity")
    @ServiceMethod(LIS_GER_METHOD)
    public void addedColumnsList(Fun fun, ExecutionContext context) throws Exception {
        // Only obj1's code is used; its type and parameter are ignored.
        final String entityClass = fun.getObj1().getK();
        try (final EntityManager<EntityInterface> em = new EntityManager<>(entityClass, context)) {
            EntityDefinition def = em.getDefinition();
            // One node per OAV, in the iteration order of the definition's map, with the requested
            // class as the node's parameter and the OAV id as its value.
            for (Map.Entry<String, EntityOavDefinition> oav : def.getOavs().entrySet()) {
                writeDataNode(TelbetixDataNodeBuilder.builder()
                        .obj("OA", entityClass)
                        .decode(oav.getValue().getDescription())
                        .value(oav.getKey())
                        .forcedLeaf(true)
                        .build(), false);
            }
        }
    }


    // Returns, for each code in the input, the code and the value of the requested OAV (obj2)

    @DocsServiceMethod(component = "EXB",
            function = "GET.GER",
            obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
            obj2 = @DocsServiceParam(param = "[TYPE];[PARAMETER];[CODE]"),
            obj3 = @DocsServiceParam(param = ";;[ENTITY_CLASS]"),
            description = "Reads the additional column values for the given entity codes")
    @ServiceMethod(GET_GER_METHOD)
    public void addedColumnsResponse(Fun fun, ExecutionContext context) throws Exception {

        final String entityClass = fun.getObj1().getK();
        // For example, the input "|BBB| CCC" splits into "", "BBB" and " CCC"; blanks are dropped
        // and the rest trimmed, giving BBB and CCC, and duplicates are kept.
        final String oav = fun.getObj2().getK();

        // The input contains the codes separated by pipes, e.g. |BBB|CCC

        List<String> ids = Arrays.stream(fun.getINPUT().split(PIPE_DELIMITER))
                .filter(c -> !c.isBlank())
                .map(String::trim)
                .toList();

        try (final EntityManager<EntityInterface> em = new EntityManager<>(entityClass, context)) {
            EntityOavDefinition idOavDef = em.getDefinition().getOavs().get(em.getDefinition().getIdOav());
            EntityOavDefinition oavDef = em.getDefinition().getOavs().get(oav);
            // An unknown OAV fails the whole request before any column is written.
            if (oavDef == null) {
                throw new KokosBadRequestException("OAV %s not found in %s".formatted(oav, entityClass));
            }

            // Visible columns: code and requested OAV value
            writeDataColumn(TelbetixDataColumnBuilder.builder()
                    .name(COLUMN_CODE)
                    .title("Code")
                    .obj(idOavDef.getEntityClass())
                    .build());
            // Titled with the OAV's display title, so the column header follows whichever OAV obj2
            // names.
            writeDataColumn(TelbetixDataColumnBuilder.builder()
                    .name(COLUMN_DESCRIPTION)
                    .title(oavDef.getDisplayTitle())
                    .obj(oavDef.getEntityClass())
                    .build());

            // Project only the id and the requested OAV
            List<ProjectionModel> projections = List.of(
                    new ProjectionModel(em.getDefinition().getIdOav(), true),
                    new ProjectionModel(oav, true));

            // Restricts the find to the trimmed input codes, passed as a single list value with no
            // logical operator.
            List<FilterModel> filters = List.of(
                    new FilterModel(em.getDefinition().getIdOav(), Operator.inlist, ids, null)
            );

            // Built with only projections and filters, so each returned entity carries just the id
            // and the requested OAV.
            EntityQuery query = EntityQuery.builder()
                    .projections(projections)
                    .filters(filters)
                    .build();

            // Load entity list returning only the id and the requested OAV
            Iterator<EntityInterface> iterator = em.find(query).iterator();

            // Build fast map to lookup each entity by id
            final Map<String, EntityInterface> entityMap = new HashMap<>();
            // Keyed by the trimmed string form of the id, so lookups match the input codes;
            // entities without an id value are skipped, and a later entity with the same id string
            // replaces an earlier one.
            while (iterator.hasNext()) {
                EntityInterface entity = iterator.next();
                Optional<Object> id = entity.getOavValue(em.getDefinition().getIdOav());
                id.ifPresent(o -> entityMap.put(o.toString().trim(), entity));
            }

            // Rows follow input order, one per input code, so duplicates and codes that matched
            // nothing each still get a row.
            for (String id : ids) {
                final EntityInterface entity = entityMap.get(id.trim());
                if (entity == null) {
                    // Entity was not found. Print row with code and empty description
                    writeDataRow(TelbetixDataRowBuilder.builder()
                            .cell(COLUMN_CODE, TelbetixDataCellBuilder.builder().value(id).build())
                            .cell(COLUMN_DESCRIPTION, TelbetixDataCellBuilder.builder().value("").build())
                            .build());
                    // Skips conversion, since there is no entity to read the OAV from.
                    continue;
                }

                // An absent value becomes an empty cell; a present one is formatted by the OAV
                // definition's converter.
                final Optional<Object> value = entity.getOavValue(oav);
                final String cellValue = value.isPresent() ? EntityConverterManager
                            .valueToCellValue(oavDef, value.get())
                        : "";

                final TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder();
                rowBuilder.cell(COLUMN_CODE, TelbetixDataCellBuilder.builder().value(id).build());
                rowBuilder.cell(COLUMN_DESCRIPTION,
                        TelbetixDataCellBuilder.builder().value(cellValue).build());
                writeDataRow(rowBuilder.build());
            }
        }
    }

    @DocsServiceMethod(
        component = "TRE",
        function = "LIS.FLT",
        obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
        description = "Reads the list of additional columns for the entity filtered by the specified text contained in their description")
    @ServiceMethod(FILTERED_LIST_METHOD)
    public void filterColumns(Fun fun, ExecutionContext context) throws Exception {
        final String entityClass = fun.getObj1().getK();

        // The input is parsed as bracketed key-value pairs; a missing or blank FLT value ends the
        // method before the manager is opened, so nothing is written.
        String text = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get(FILTER);
        if (text == null || text.isBlank()) {
            return;
        }
        try (final EntityManager<EntityInterface> em = new EntityManager<>(entityClass, context)) {
            for (Map.Entry<String, EntityOavDefinition> oav : em.getDefinition().getOavs().entrySet()) {
                // Case-insensitive substring match using default-locale lowercasing; for example
                // "COD" matches the description "Product code".
                if (oav.getValue().getDescription().toLowerCase().contains(text.toLowerCase())) {
                    // Unlike LIS.GER, the node's parameter is the OAV's own entity class rather
                    // than the requested class.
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
}
