/*
 * Maps reads and writes of entity slices onto remote function calls run through the execution
 * context, with one call per operation. Each call names the service taken from the entity's data
 * source definition, a function code, an object built from the entity class, and a JSON parameter
 * string from buildParameters. The entity class is split into a two-character type and the
 * remaining parameter. Reads and creates get back a data table, which is turned into slices that
 * hold only the requested fields. Update and delete expect a feedback result and return nothing.
 * Create and update also send the slice's OAVs as input, in an OAV(...) text buffer.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceEntityDAO extends WanderlustSliceRepository {

    /**
     * Passes ServiceDataSourceDefinition to the superclass; every method below casts the entity's
     * data source definition to that type to read the service name.
     */
    public ServiceEntityDAO() {
        super(ServiceDataSourceDefinition.class);
    }

    /**
     * Nested OAVs are reported as unsupported, whatever data source definition is passed.
     */
    @Override
    public boolean supportsNestedOav(DataSourceDefinition dataSource) {
        return false;
    }

    /**
     * Looks the entity up with FND.BID under component EXB, sending the id's string form as the
     * object code. If the returned table has no rows, it throws. If it has several rows, only the
     * first is returned.
     */
    @Override
    public EntitySlice findById(ExecutionContext executionContext,
                                WanderlustEntitySliceDefinition entity,
                                List<String> fields,
                                Object id) throws Exception {

        EntityClassParts entityClassParts = splitEntityClass(entity.getEntityClass());
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(((ServiceDataSourceDefinition) entity.getDataSourceDefinition()).getName())
                .withFunction("FND.BID")
                .withObj1(FunObject.builder()
                        .type(entityClassParts.type())
                        .parameter(entityClassParts.parameter())
                        .code(id.toString())
                )
                .withP(buildParameters(entity));
        TelbetixDataTable table = executionContext.executeFun(fun, TelbetixDataTable.class);

        // Retrieve first model from list
        Iterator<EntitySlice> iterator = telbetixTableToSlices(entity, fields, table).iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            throw new Exception("Entity " + entity.getEntityClass() + " " + id + " not found");
        }
    }

    /**
     * Unlike the by-id calls, the object here has type OG and the whole entity class as its code.
     * The query goes as INPUT in its fun syntax, and FindResult wraps every returned row.
     */
    @Override
    public FindResult<EntitySlice> find(ExecutionContext executionContext,
                                        EntityQuery query,
                                        WanderlustEntitySliceDefinition entity,
                                        List<String> fields) throws Exception {
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(((ServiceDataSourceDefinition) entity.getDataSourceDefinition()).getName())
                .withFunction("FND.ALL")
                .withObj1(FunObject.builder()
                        .type("OG")
                        .code(entity.getEntityClass()))
                .withP(buildParameters(entity))
                .withINPUT(query.toFunSyntax());
        TelbetixDataTable table = executionContext.executeFun(fun, TelbetixDataTable.class);
        return FindResult.of(telbetixTableToSlices(entity, fields, table));
    }

    @Override
    public EntitySlice create(EntityRepositoryContext context,
                              WanderlustEntitySliceDefinition entity,
                              EntitySlice entitySlice) throws Exception {

        // Create goes through INS.NEW under component EXB; the OAV buffer built next is its INPUT.
        EntityClassParts entityClassParts = splitEntityClass(entity.getEntityClass());

        // Write OAVs on buffer with alternate syntax
        StringBuilder buffer = new StringBuilder();
        // Builds "OAV(ATTR(value) ATTR2(value) )"; a null value becomes empty parentheses, and
        // every pair keeps a trailing space. The syntax has no escape, so a value whose brackets do
        // not pair up, and would not be read back as itself, is refused.
        buffer.append("OAV(");
        for (String attr : entitySlice.getOavs().keySet()) {
            Object value = entitySlice.getOavs().get(attr);
            if (value != null && !RegexManager.hasBalancedBrackets(value.toString())) {
                throw new Exception("Value of " + attr + " has unpaired brackets: " + value);
            }
            buffer.append(attr).append("(").append(value != null ? value.toString() : "").append(") ");
        }
        buffer.append(")");

        // Create entity
        Object idOav = entitySlice.getOavs().get(entity.getKeyOav());

        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(((ServiceDataSourceDefinition) entity.getDataSourceDefinition()).getName())
                .withFunction("INS.NEW")
                .withObj1(FunObject.builder()
                        .type(entityClassParts.type())
                        .parameter(entityClassParts.parameter())
                        .code(idOav != null ? idOav.toString() : "")
                )
                .withINPUT(buffer.toString()) // Use the alternate syntax string
                .withP(buildParameters(entity));

        TelbetixDataTable table = context.getExecutionContext().executeFun(fun, TelbetixDataTable.class);

        // Return the created slice with its new values
        Iterator<EntitySlice> iterator =
                telbetixTableToSlices(entity, new ArrayList<>(entitySlice.getOavs().keySet()), table).iterator();
        // The returned slice carries the same fields the slice was sent with, read from the first
        // result row. An empty table is reported as not created.
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            throw new Exception("Entity " + entity.getEntityClass() + " " + idOav + " not created");
        }
    }

    /**
     * Sends the same OAV buffer through UPD.BID, under component FBK rather than EXB. The answer
     * is read as feedback, so nothing reaches the caller. A null id is sent as an empty code.
     */
    @Override
    public void update(EntityRepositoryContext context,
                       WanderlustEntitySliceDefinition entity,
                       Object id,
                       EntitySlice entitySlice) throws Exception {

        EntityClassParts entityClassParts = splitEntityClass(entity.getEntityClass());

        // Write OAVs on buffer with alternate syntax
        StringBuilder buffer = new StringBuilder();
        // Same OAV buffer format as in create, with the same refusal of unpaired brackets.
        buffer.append("OAV(");
        for (String attr : entitySlice.getOavs().keySet()) {
            Object value = entitySlice.getOavs().get(attr);
            if (value != null && !RegexManager.hasBalancedBrackets(value.toString())) {
                throw new Exception("Value of " + attr + " has unpaired brackets: " + value);
            }
            buffer.append(attr).append("(").append(value != null ? value.toString() : "").append(") ");
        }
        buffer.append(")");

        // Update entity
        Fun fun = Fun.builder()
                .withComponent("FBK")
                .withService(((ServiceDataSourceDefinition) entity.getDataSourceDefinition()).getName())
                .withFunction("UPD.BID")
                .withObj1(FunObject.builder()
                        .type(entityClassParts.type())
                        .parameter(entityClassParts.parameter())
                        .code(id != null ? id.toString() : "")
                )
                .withINPUT(buffer.toString())
                .withP(buildParameters(entity));

        context.getExecutionContext().executeFun(fun, TelbetixFeedback.class);
    }

    /**
     * Deletes by id through DEL.BID under FBK, with no input buffer. A null id is sent as an empty
     * code.
     */
    @Override
    public void delete(EntityRepositoryContext context,
                       WanderlustEntitySliceDefinition entity,
                       Object id) throws Exception {

        EntityClassParts entityClassParts = splitEntityClass(entity.getEntityClass());
        Fun fun = Fun.builder()
                .withComponent("FBK")
                .withService(((ServiceDataSourceDefinition) entity.getDataSourceDefinition()).getName())
                .withFunction("DEL.BID")
                .withObj1(FunObject.builder()
                        .type(entityClassParts.type())
                        .parameter(entityClassParts.parameter())
                        .code(id != null ? id.toString() : "")
                )
                .withP(buildParameters(entity));

        context.getExecutionContext().executeFun(fun, TelbetixFeedback.class);
    }

    /**
     * Nothing is held open here, so closing does nothing.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Builds one slice per table row, in row order, each holding exactly the requested fields. A
     * field missing from a row's cells is stored as an empty string, not null. Example: fields [A,
     * B] and a row with only cell A=1 give a slice with A=1 and B="".
     */
    private Iterable<EntitySlice> telbetixTableToSlices(WanderlustEntitySliceDefinition entity, List<String> fields, TelbetixDataTable table) {
        List<EntitySlice> entityRows = new ArrayList<>();
        for (TelbetixDataRow row : table.getRows()) {
            EntitySlice entityRow = new EntitySlice();
            for (String field : fields) {
                Object value = row.getCells().containsKey(field) ? row.getCells().get(field).getValue() : "";
                entityRow.getOavs().put(field, value);
            }
            entityRows.add(entityRow);
        }
        return entityRows;
    }

    /**
     * Performs no check and throws nothing, whatever the id.
     */
    @Override
    public void check(EntityRepositoryContext context,
                      WanderlustEntitySliceDefinition entity,
                      Object id) throws Exception {
    }

    /**
     * Serializes four entries to a JSON object, in insertion order. OAV codes are joined with ";"
     * in the key order of the definition's OAV map. Example: entity class CNCLI with key OAV ID
     * and OAVs NAME then CITY gives
     * {"ENTITY_TYPE":"CN","ENTITY_PARAMETER":"CLI","ENTITY_KEY_OAV":"ID","ENTITY_OAV_CODES":"NAME;CITY"}.
     */
    private static String buildParameters(WanderlustEntitySliceDefinition entityDefinition) {
        // Build a map to represent the parameters in JSON format
        Map<String, Object> parameters = new java.util.LinkedHashMap<>();

        EntityClassParts entityClassParts = splitEntityClass(entityDefinition.getEntityClass());

        parameters.put("ENTITY_TYPE", entityClassParts.type());
        parameters.put("ENTITY_PARAMETER", entityClassParts.parameter());
        parameters.put("ENTITY_KEY_OAV", entityDefinition.getKeyOav());
        parameters.put("ENTITY_OAV_CODES", String.join(";", entityDefinition.getOavs().keySet()));

        try {
            return new com.fasterxml.jackson.databind.ObjectMapper()
                    .writeValueAsString(parameters);
        } catch (Exception e) {
            // A serialization failure is rethrown unchecked, with the cause attached.
            throw new RuntimeException("Error serializing parameters to JSON", e);
        }

    }

    /**
     * Type and parameter halves of an entity class, as produced by splitEntityClass.
     */
    private record EntityClassParts(String type, String parameter) {
    }

    /**
     * The type is the first two characters and the parameter is the rest. Examples: "CNCLI" gives
     * CN and CLI, "CN" gives CN and "", and "C" gives C and "".
     */
    private static EntityClassParts splitEntityClass(String entityClass) {
        String type = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        String parameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
        return new EntityClassParts(type, parameter);
    }

}
