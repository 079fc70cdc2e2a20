/*
 * Reads and writes entity OAV values by sending Fun calls to a named service, not by touching
 * storage directly. Each operation splits the entity class into a two-character type and a
 * remaining parameter. It then builds a Fun carrying component EXB or FBK, the service name from
 * the ServiceDataSourceDefinition, a function code and a JSON parameter string, and runs it
 * through the execution context. Lookups and creation turn the returned data table into
 * EntitySlice objects by copying only the wanted OAV codes from each row. Update and delete send
 * the key, plus OAV text for update, and return nothing.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Entity DAO für Gestore Servizi. */
public class ServiceEntityDAO extends WanderlustSliceRepository {
    /**
     * Ties this repository to ServiceDataSourceDefinition; every operation below casts the entity
     * definition's data source to that class to read the service name, so a definition of another
     * kind fails with a ClassCastException.
     */
    public ServiceEntityDAO() {
        super(ServiceDataSourceDefinition.class);
    }

    /**
     * @see EntitySlice
     *     <p>Nested OAV values are not supported.
     * @param dataSource ignore parameter
     * @return FALSE
     */
    @Override
    public boolean supportsNestedOav(DataSourceDefinition dataSource) {
        // The argument is not read; the answer is false for every data source.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Finds entity slice using EXB servizio. Parameters includes the following entries:
     *
     * <ul>
     *   <li><b>ENTITY_TYPE</b> = first two characters of the entity class
     *   <li><b>ENTITY_PARAMETER</b> = remaining part of the entity class
     *   <li><b>ENTITY_KEY_OAV</b> = id/key oav
     *   <li><b>ENTITY_OAV_CODES</b> = OAV codes of the definition, separated by ';'
     * </ul>
     */
    @Override
    public EntitySlice findById(
            final ExecutionContext executionContext,
            final WanderlustEntitySliceDefinition entityDefinition,
            final List<String> oavSet,
            final Object id)
            throws Exception {
        // The object sent names the entity by type and parameter with the id as its code; for
        // example an entity class "ABCD" and id 7 give type "AB", parameter "CD" and code "7".
        EntityClassParts entityClassParts = splitEntityClass(entityDefinition.getEntityClass());
        Fun fun =
                Fun.builder()
                        .withComponent("EXB")
                        .withService(((ServiceDataSourceDefinition) entityDefinition.getDataSourceDefinition()).getName())
                        .withFunction("FND.BID")
                        .withObj1(FunObject.builder().type(entityClassParts.type()).parameter(entityClassParts.parameter()).code(id.toString()))
                        .withP(buildParameters(entityDefinition));
        TelbetixDataTable result = executionContext.executeFun(fun, TelbetixDataTable.class);
        // Only the first resulting slice is returned; any further rows are dropped, and an empty
        // table leads to the exception below, naming class and id.
        Iterator<EntitySlice> entitySlices = telbetixTableToSlices(entityDefinition, oavSet, result).iterator();
        if (entitySlices.hasNext()) {
            return entitySlices.next();
        } else {
            throw new Exception("Entity " + entityDefinition.getEntityClass() + " " + id + " not found");
        }
    }

    @Override
    public FindResult<EntitySlice> find(
            final ExecutionContext executionContext,
            final EntityQuery query,
            final WanderlustEntitySliceDefinition entityDefinition,
            final List<String> oavSet)
            throws Exception {
        // Unlike findById, the object is typed "OG" with the whole entity class as its code, and
        // the query travels as INPUT in its Fun syntax form.
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(((ServiceDataSourceDefinition) entityDefinition.getDataSourceDefinition()).getName())
                .withFunction("FND.ALL")
                .withObj1(FunObject.builder().type("OG").code(entityDefinition.getEntityClass()))
                .withP(buildParameters(entityDefinition))
                .withINPUT(query.toFunSyntax());
        TelbetixDataTable result = executionContext.executeFun(fun, TelbetixDataTable.class);
        // Every row of the table becomes one slice, in row order, holding only the codes in
        // oavSet.
        return FindResult.of(telbetixTableToSlices(entityDefinition, oavSet, result));
    }

    @Override
    public EntitySlice create(
            final EntityRepositoryContext entityRepositoryContext,
            final WanderlustEntitySliceDefinition entityDefinition,
            final EntitySlice entitySlice)
            throws Exception {
        EntityClassParts entityClassParts = splitEntityClass(entityDefinition.getEntityClass());
        // The same OAV text is built again in update; any change to its format must be made in
        // both places to keep them in step.
        StringBuilder oavSet = new StringBuilder();
        oavSet.append("OAV(");
        for (String oav : entitySlice.getOavs().keySet()) {
            final Object value = entitySlice.getOavs().get(oav);
            // Builds e.g. "OAV(A(1) B() )". A null value becomes empty parentheses, and each entry
            // keeps a trailing space. A value whose brackets do not pair up, and would not be read
            // back as itself, is refused, as the syntax has no escape.
            if (value != null && !RegexManager.hasBalancedBrackets(value.toString())) {
                throw new Exception("Value of " + oav + " has unpaired brackets: " + value);
            }
            oavSet.append(oav).append("(").append(value != null ? value.toString() : "").append(") ");
        }
        oavSet.append(")");
        // The key comes from the slice's own value for the definition's key OAV; when that value
        // is absent or null, the object code sent is an empty string.
        Object key = entitySlice.getOavs().get(entityDefinition.getKeyOav());
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(((ServiceDataSourceDefinition) entityDefinition.getDataSourceDefinition()).getName())
                .withFunction("INS.NEW")
                .withObj1(FunObject.builder().type(entityClassParts.type()).parameter(entityClassParts.parameter()).code(key != null ? key.toString() : ""))
                .withINPUT(oavSet.toString())
                .withP(buildParameters(entityDefinition));
        TelbetixDataTable result =
                entityRepositoryContext.getExecutionContext().executeFun(fun, TelbetixDataTable.class);
        // The reply is read with the slice's own OAV codes, not a requested set, so the returned
        // slice has exactly the keys the caller supplied, with "" for any the service did not
        // return.
        Iterator<EntitySlice> entitySlices = telbetixTableToSlices(entityDefinition, new ArrayList<>(entitySlice.getOavs().keySet()), result).iterator();
        if (entitySlices.hasNext()) {
            return entitySlices.next();
        } else {
            // An empty reply table is treated as a failed creation, and the message names the
            // class and the key sent.
            throw new Exception("Entity " + entityDefinition.getEntityClass() + " " + key + " not created");
        }
    }

    /**
     * No check is made here: the method returns normally for any id.
     */
    @Override
    public void check(final EntityRepositoryContext entityRepositoryContext, final WanderlustEntitySliceDefinition entityDefinition, final Object id)
            throws Exception {
    }

    @Override
    public void update(
            final EntityRepositoryContext entityRepositoryContext,
            final WanderlustEntitySliceDefinition entityDefinition,
            final Object id,
            final EntitySlice entitySlice)
            throws Exception {
        EntityClassParts entityClassParts = splitEntityClass(entityDefinition.getEntityClass());
        StringBuilder oavSet = new StringBuilder();
        oavSet.append("OAV(");
        for (String oav : entitySlice.getOavs().keySet()) {
            final Object value = entitySlice.getOavs().get(oav);
            if (value != null && !RegexManager.hasBalancedBrackets(value.toString())) {
                throw new Exception("Value of " + oav + " has unpaired brackets: " + value);
            }
            oavSet.append(oav).append("(").append(value != null ? value.toString() : "").append(") ");
        }
        oavSet.append(")");
        // Update goes to component FBK with function UPD.BID; unlike create, the reply is read as
        // feedback and not inspected, so the caller gets no data back.
        Fun fun = Fun.builder()
                .withComponent("FBK")
                .withService(((ServiceDataSourceDefinition) entityDefinition.getDataSourceDefinition()).getName())
                .withFunction("UPD.BID")
                .withObj1(FunObject.builder().type(entityClassParts.type()).parameter(entityClassParts.parameter()).code(id != null ? id.toString() : ""))
                .withINPUT(oavSet.toString())
                .withP(buildParameters(entityDefinition));
        entityRepositoryContext.getExecutionContext().executeFun(fun, TelbetixFeedback.class);
    }

    @Override
    public void delete(
            final EntityRepositoryContext entityRepositoryContext,
            final WanderlustEntitySliceDefinition entityDefinition,
            final Object id)
            throws Exception {
        EntityClassParts entityClassParts = splitEntityClass(entityDefinition.getEntityClass());
        // Delete sends only the key object and parameters, with no INPUT; a null id again becomes
        // an empty code.
        Fun fun = Fun.builder()
                .withComponent("FBK")
                .withService(((ServiceDataSourceDefinition) entityDefinition.getDataSourceDefinition()).getName())
                .withFunction("DEL.BID")
                .withObj1(FunObject.builder().type(entityClassParts.type()).parameter(entityClassParts.parameter()).code(id != null ? id.toString() : ""))
                .withP(buildParameters(entityDefinition));
        entityRepositoryContext.getExecutionContext().executeFun(fun, TelbetixFeedback.class);
    }

    @Override
    public void close() throws Exception {}

    /**
     * Builds one slice per row with exactly the codes in oavSet, inserted in list order. A code
     * with no cell in the row gets "" rather than null, so a missing cell and an empty value look
     * alike to the caller.
     */
    private Iterable<EntitySlice> telbetixTableToSlices(WanderlustEntitySliceDefinition entityDefinition, List<String> oavSet, TelbetixDataTable telbetixDataTable) {
        List<EntitySlice> slices = new ArrayList<>();
        for (TelbetixDataRow row : telbetixDataTable.getRows()) {
            EntitySlice slice = new EntitySlice();
            for (String oav : oavSet) {
                final Object value = row.getCells().containsKey(oav) ? (row.getCells().get(oav)).getValue() : "";
                slice.getOavs().put(oav, value);
            }
            slices.add(slice);
        }
        return slices;
    }

    /**
     * For example "ABCD" gives type "AB" and parameter "CD"; "AB" gives "AB" and ""; "A" gives "A"
     * and ""; an empty class gives two empty strings.
     */
    private static EntityClassParts splitEntityClass(final String entityClass) {
        String type = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
        String parameter = entityClass.length() > 2 ? entityClass.substring(2) : "";
        return new EntityClassParts(type, parameter);
    }

    /**
     * The LinkedHashMap keeps the four entries in insertion order in the JSON, for instance
     * {"ENTITY_TYPE":"AB","ENTITY_PARAMETER":"CD","ENTITY_KEY_OAV":"K","ENTITY_OAV_CODES":"K;X;Y"};
     * the codes follow the key order of the definition's OAV map.
     */
    private static String buildParameters(WanderlustEntitySliceDefinition entityDefinition) {
        Map<String, Object> paramMap = new LinkedHashMap<>();
        EntityClassParts entityClassParts = splitEntityClass(entityDefinition.getEntityClass());
        paramMap.put("ENTITY_TYPE", entityClassParts.type);
        paramMap.put("ENTITY_PARAMETER", entityClassParts.parameter);
        paramMap.put("ENTITY_KEY_OAV", entityDefinition.getKeyOav());
        paramMap.put("ENTITY_OAV_CODES", String.join(";", entityDefinition.getOavs().keySet()));
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(paramMap);
        } catch (Exception e) {
            throw new RuntimeException("Error serializing parameters to JSON", e);
        }
    }

    /**
     * Pairs the two pieces of an entity class; splitEntityClass is the only place that creates it.
     */
    private record EntityClassParts(String type, String parameter) {}
}
