/*
 * Carries out entity lookup, creation, update and deletion by building a Fun for each call and
 * running it through the ExecutionContext against the service named in the definition's data
 * source. Each call derives the object type and parameter from the entity class, and attaches the
 * JSON string built by buildParameters. The find calls and create expect a TelbetixDataTable and
 * turn its rows into EntitySlices through telbetixTableToSlices. Update and delete use the FBK
 * component, expect a TelbetixFeedback and do not inspect it. No state is kept between calls.
 */
package com.telbetix.kokos.entities.dao.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.annotations.ServiceParameter;
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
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

public class ServiceEntityDAO extends AbstractEntityDAO {
    @Override
    public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, List<String> oavs, EntityOav id) throws Exception {
        // Costruisco esecuzione Fun
        String type = entityClass(entityDefinition).length() > 1 ? entityClass(entityDefinition).substring(0, 2) : entityClass(entityDefinition);
        // Together with the line above, this splits the entity class into its first two characters
        // and the rest: "ARCLI" gives type "AR" and parameter "CLI", while a one-character class
        // "A" gives type "A" and an empty parameter.
        String parameter = entityClass(entityDefinition).length() > 2 ? entityClass(entityDefinition).substring(2) : "";
        // The id's value is sent as the object code, so a null id or a null id value fails here
        // with an exception before any Fun is run.
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(entityDefinition.getDataSourceDefinition().asServiceDataSource().getName())
                .withFunction("FND.BID")
                .withObj1(FunObject.builder().type(type).parameter(parameter).code(id.getValue().toString()))
                .withP(buildParameters(entityDefinition));
        TelbetixDataTable telbetixDataTable = executionContext.executeFun(fun, TelbetixDataTable.class);

        // Mappo la risposta in EntitySlice
        Iterator<EntitySlice> iterator = this.telbetixTableToSlices(entityDefinition, oavs, telbetixDataTable);

        // Only the first row is returned and any further rows are dropped. An empty table becomes
        // a "not found" exception rather than a null result.
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            throw new Exception("Entity " + entityClass(entityDefinition) + " " + id + " not found");
        }
    }

    @Override
    public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, List<String> oavs, List<EntityOav> ids) throws Exception {
        // Here the object is always of type "OG" with the whole entity class as its code. The ids
        // are joined with semicolons, so ids 7 and 9 give "IDS(7;9)" and an empty list gives
        // "IDS()".
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(entityDefinition.getDataSourceDefinition().asServiceDataSource().getName())
                .withFunction("FND.MNY")
                .withObj1(FunObject.builder().type("OG").code(entityClass(entityDefinition)))
                .withP(buildParameters(entityDefinition))
                .withINPUT("IDS(" + String.join(";", ids.stream().map(id -> id.getValue().toString()).toList()) + ")");
        TelbetixDataTable telbetixDataTable = executionContext.executeFun(fun, TelbetixDataTable.class);

        // Slices come back in the order of the response rows, not in the order of the requested
        // ids.
        return this.telbetixTableToSlices(entityDefinition, oavs, telbetixDataTable);
    }

    /**
     * The filters of the entity context are turned into the INPUT string by
     * FilterModel.toFunFilterString, and every returned row becomes a slice.
     */
    @Override
    public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, List<String> oavs) throws Exception {
        // Costruisco esecuzione Fun
        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(entityDefinition.getDataSourceDefinition().asServiceDataSource().getName())
                .withFunction("FND.ALL")
                .withObj1(FunObject.builder().type("OG").code(entityClass(entityDefinition)))
                .withP(buildParameters(entityDefinition))
                .withINPUT(FilterModel.toFunFilterString(entityContext.getFilters()));
        TelbetixDataTable telbetixDataTable = executionContext.executeFun(fun, TelbetixDataTable.class);

        return this.telbetixTableToSlices(entityDefinition, oavs, telbetixDataTable);
    }

    /**
     * The whole table is converted into a list before the iterator is returned. Each slice holds
     * exactly the requested OAV codes, and cells whose codes were not requested are ignored.
     */
    private Iterator<EntitySlice> telbetixTableToSlices(EntitySliceDefinition entityDefinition, List<String> oavs, TelbetixDataTable telbetixDataTable) {
        List<EntitySlice> list = new ArrayList<>();
        for (TelbetixDataRow dataRow : telbetixDataTable.getRows()) {
            EntitySlice entitySlice = new EntitySlice();

            for (String oav : oavs) {
                // A requested code missing from the row gets an empty string rather than null, so
                // callers always find every requested key.
                String value = dataRow.getCells().containsKey(oav) ? dataRow.getCells().get(oav).getValue() : "";
                entitySlice.getOavs().put(oav, new EntityOav(value));
            }

            list.add(entitySlice);
        }

        return list.iterator();
    }

    @Override
    public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, EntitySlice entitySlice) throws Exception {
        // Costruisco esecuzione Fun
        String type = entityClass(entityDefinition).length() > 1 ? entityClass(entityDefinition).substring(0, 2) : entityClass(entityDefinition);
        String parameter = entityClass(entityDefinition).length() > 2 ? entityClass(entityDefinition).substring(2) : "";
        // The OAVS string gets every OAV of the slice: NAME "Rossi" and AGE null give
        // "OAVS(NAME(Rossi) AGE() )".
        StringBuilder oavVariables = new StringBuilder();
        oavVariables.append("OAVS(");
        for (String oav : entitySlice.getOavs().keySet()) {
            Object value = entitySlice.getOavs().get(oav).getValue();
            // Each OAV is written as CODE(value) followed by a space; a null value becomes an
            // empty pair of parentheses, e.g. CODE(), and values are inserted without escaping, so
            // a value whose brackets do not pair up, and would not be read back as itself, is refused.
            if (value != null && !RegexManager.hasBalancedBrackets(value.toString())) {
                throw new Exception("Value of " + oav + " has unpaired brackets: " + value);
            }
            oavVariables.append(oav).append("(").append(value != null ? value.toString() : "").append(") ");
        }
        oavVariables.append(")");
        // The key is read from the slice's own key OAV. If that OAV is absent or null, the object
        // code sent is empty.
        Object key = entitySlice.getOavs().get(entityDefinition.getKeyOav()) != null ? entitySlice.getOavs().get(entityDefinition.getKeyOav()).getValue() : null;

        Fun fun = Fun.builder()
                .withComponent("EXB")
                .withService(entityDefinition.getDataSourceDefinition().asServiceDataSource().getName())
                .withFunction("INS.NEW")
                .withObj1(FunObject.builder().type(type).parameter(parameter).code(key != null ? key.toString() :""))
                .withINPUT(oavVariables.toString()).withP(buildParameters(entityDefinition));
        TelbetixDataTable telbetixDataTable = executionContext.executeFun(fun, TelbetixDataTable.class);

        // Mappo la risposta in EntitySlice
        Iterator<EntitySlice> iterator = this.telbetixTableToSlices(entityDefinition, new ArrayList<>(entitySlice.getOavs().keySet()), telbetixDataTable);

        // The response is mapped with the input slice's own OAV codes, so the returned slice has
        // the same keys that were sent.
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            throw new Exception("Entity " + entityClass(entityDefinition) + " " + key + " not created");
        }
    }

    @Override
    public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, EntitySlice entitySlice) throws Exception {
        // The slice's code identifies the record, not its key OAV; a null code is sent as an empty
        // object code.
        Object id = entitySlice.getCode();
        // Costruisco esecuzione Fun
        String type = entityClass(entityDefinition).length() > 1 ? entityClass(entityDefinition).substring(0, 2) : entityClass(entityDefinition);
        String parameter = entityClass(entityDefinition).length() > 2 ? entityClass(entityDefinition).substring(2) : "";
        StringBuilder oavVariables = new StringBuilder();
        oavVariables.append("OAVS(");
        for (String oav : entitySlice.getOavs().keySet()) {
            Object value = entitySlice.getOavs().get(oav).getValue();
            // Applies the same bracket check as create before building the OAVS string.
            if (value != null && !RegexManager.hasBalancedBrackets(value.toString())) {
                throw new Exception("Value of " + oav + " has unpaired brackets: " + value);
            }
            oavVariables.append(oav).append("(").append(value != null ? value.toString() : "").append(") ");
        }
        oavVariables.append(")");

        // Uses the FBK component. The feedback result is discarded, so only an exception from
        // executeFun signals a failure.
        Fun fun = Fun.builder()
                .withComponent("FBK")
                .withService(entityDefinition.getDataSourceDefinition().asServiceDataSource().getName())
                .withFunction("UPD.BID")
                .withObj1(FunObject.builder().type(type).parameter(parameter).code(id != null ? id.toString() : ""))
                .withINPUT(oavVariables.toString())
                .withP(buildParameters(entityDefinition));
        executionContext.executeFun(fun, TelbetixFeedback.class);
    }

    @Override
    public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, EntityOav id) throws Exception {
        // Costruisco esecuzione Fun
        String type = entityClass(entityDefinition).length() > 1 ? entityClass(entityDefinition).substring(0, 2) : entityClass(entityDefinition);
        String parameter = entityClass(entityDefinition).length() > 2 ? entityClass(entityDefinition).substring(2) : "";

        // A null id is sent as an empty object code instead of being refused.
        Fun fun = Fun.builder()
                .withComponent("FBK")
                .withService(entityDefinition.getDataSourceDefinition().asServiceDataSource().getName())
                .withFunction("DEL.BID")
                .withObj1(FunObject.builder().type(type).parameter(parameter).code(id != null ? id.getValue().toString() :""))
                .withP(buildParameters(entityDefinition));
        executionContext.executeFun(fun, TelbetixFeedback.class);
    }

    /**
     * Does nothing, since no resources are held by this class.
     */
    @Override
    public void close() throws Exception {

    }

    /**
     * Does nothing, so any id passes the check without error.
     */
    @Override
    public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entityDefinition, EntityOav id) throws Exception {

    }

    /**
     * The type and parameter are joined with no separator. Every method recomputes the class and
     * splits it again by position.
     */
    private static String entityClass(EntitySliceDefinition definition) {
        return definition.getType() + definition.getParameter();
    }

    /**
     * Annotation parameters go in first and the fixed entries after them. A LinkedHashMap keeps
     * the insertion order in the JSON, so a definition of type "ARCLI" with key "COD" and OAVs COD
     * and NAME gives
     * {"ENTITY_TYPE":"AR","ENTITY_PARAMETER":"CLI","ENTITY_KEY_OAV":"COD","ENTITY_OAV_CODES":"COD;NAME"}
     * after any service parameters.
     */
    private static String buildParameters(EntitySliceDefinition wanderlustEntityDefinition) {
        Map<String, Object> paramMap = new LinkedHashMap<>();

        String type = entityClass(wanderlustEntityDefinition).length() > 1 ? entityClass(wanderlustEntityDefinition).substring(0, 2) : entityClass(wanderlustEntityDefinition);
        String parameter = entityClass(wanderlustEntityDefinition).length() > 2 ? entityClass(wanderlustEntityDefinition).substring(2) : "";

        // Recupera l'array di ServiceParameter dalla definizione del servizio
        // A definition read from YAML has no @Service, so no parameters of its own.
        ServiceParameter[] serviceParameters = wanderlustEntityDefinition.getDataSourceDefinition().asServiceDataSource().getServiceAnnotation() == null
                ? new ServiceParameter[0] : wanderlustEntityDefinition.getDataSourceDefinition().asServiceDataSource().getServiceAnnotation().serviceParameters();

        // Aggiunge tutti i ServiceParameter come coppie chiave-valore
        for (ServiceParameter sp : serviceParameters) {
            // Two service parameters with the same name keep only the later value. A fixed entry
            // put below replaces an annotation value of the same name, which stays in its original
            // position.
            paramMap.put(sp.name(), sp.value());
        }

        // Aggiunge parametri fissi
        paramMap.put("ENTITY_TYPE", type);
        paramMap.put("ENTITY_PARAMETER", parameter);
        paramMap.put("ENTITY_KEY_OAV", wanderlustEntityDefinition.getKeyOav());
        // The codes are listed in the iteration order of the definition's OAV map, separated by
        // semicolons.
        paramMap.put("ENTITY_OAV_CODES", String.join(";", wanderlustEntityDefinition.getOavs().keySet()));

        // Serializza la mappa
        try {
            // A new ObjectMapper is created on each call. A serialization failure is rethrown
            // unchecked, so it surfaces as a RuntimeException from every DAO method.
            return new ObjectMapper().writeValueAsString(paramMap);
        } catch (Exception e) {
            throw new RuntimeException("Errore nella serializzazione dei parametri in JSON", e);
        }
    }
}
