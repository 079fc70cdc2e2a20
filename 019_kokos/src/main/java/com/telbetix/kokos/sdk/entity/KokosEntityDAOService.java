package com.telbetix.kokos.sdk.entity;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base service class for entity Data Access Object (DAO) operations in the Kokos SDK.
 * Provides RPG API support for entity CRUD operations including
 * find by ID, find many, find all, create, update, and delete operations.
 */
public abstract class KokosEntityDAOService extends KokosService {

    /** Standard column code for object identifiers in RPG responses */
    public static final String ID_COLUMN_CODE = "OBJ";

    /**
     * Finds an entity by its unique identifier using the FND.BID RPG API operation.
     * Retrieves all Object Attribute Values (OAVs) for the specified entity and writes them as a data row.
     * 
     * @param fun The Fun object containing the entity identifier and type information
     * @param context The execution context containing user and application information
     * @throws Exception if the entity is not found or retrieval fails
     */
    @ServiceMethod(value = "FND.BID")
    public void fndBid(Fun fun, ExecutionContext context) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        String code = fun.getObj1().getK();
        // The code comes from the K field of the first object, and the type and parameter are
        // joined without separator to form the column object.
        EntitySlice entity = findById(context, new EntityContext(), code);
        // The returned slice's code is overwritten with the requested key, so the output always
        // shows the id that was asked for.
        entity.setCode(fun.getObj1().getK());
        TelbetixDataRowBuilder dataRowBuilder = TelbetixDataRowBuilder.builder();
        // Columns are written once per OAV here because only one row is produced.
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(ID_COLUMN_CODE).title("ID")
                .length(15).obj(type + parameter).build());
        dataRowBuilder.cell(ID_COLUMN_CODE,
                TelbetixDataCellBuilder.builder().obj(type, parameter, entity.getCode()).build());
        // The OAV map is iterated by key, and its order fixes the column order.
        for (String oavName : entity.getOavs().keySet()) {
            EntityOav oav = entity.getOavs().get(oavName);
            writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
            dataRowBuilder.cell(oavName, TelbetixDataCellBuilder.builder()
                    .objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
        }
        writeDataRow(dataRowBuilder.build());
    }

    /**
     * Finds all entities of a specific type using the FND.ALL RPG API operation.
     * Retrieves all entities matching the specified object type and writes them as data rows.
     * 
     * @param fun The Fun object containing the object type and parameter information
     * @param context The execution context containing user and application information
     * @throws Exception if the find operation fails
     */
    @ServiceMethod(value = "FND.ALL")
    public void fndAll(Fun fun, ExecutionContext context) throws Exception {
        // The K field holds type and parameter together: a K of "CNCOL" gives type "CN" and
        // parameter "COL"; a K of two characters or fewer is taken whole as the type with an empty
        // parameter.
        String type = fun.getObj1().getK().length() > 2  ? fun.getObj1().getK().substring(0,2):fun.getObj1().getK();
        String parameter = fun.getObj1().getK().length() > 2  ? fun.getObj1().getK().substring(2):"";
        // No filter from the Fun is passed, so the implementation decides what "all" means.
        Iterator<EntitySlice> entities = find(context, new EntityContext());
        int i = 0;
        while (entities.hasNext()) {
            TelbetixDataRowBuilder dataRowBuilder = TelbetixDataRowBuilder.builder();
            EntitySlice slice = entities.next();
            // Columns are defined only from the first slice; OAVs that appear only in later slices
            // get cells but no column, so every slice should carry the same OAV names.
            if (i==0) {
                // First iteration: write column headers
                writeDataColumn(TelbetixDataColumnBuilder.builder().name(ID_COLUMN_CODE).title("ID")
                        .length(15).obj(type + parameter).build());
            }
            // Write object identifier
            dataRowBuilder.cell(ID_COLUMN_CODE,
                    TelbetixDataCellBuilder.builder().obj(type, parameter, slice.getCode()).build());
            // Write all OAV columns and values
            for (String oavName : slice.getOavs().keySet()) {
                EntityOav oav = slice.getOavs().get(oavName);
                if (i==0) {
                    writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
                }
                dataRowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
            }
            writeDataRow(dataRowBuilder.build());
            // When the iterator is empty no columns or rows are written at all.
            i++;
        }
    }

    /**
     * Finds multiple entities by their identifiers using the FND.MNY RPG API operation.
     * Retrieves the specified entities and writes them as data rows.
     * 
     * @param fun The Fun object containing the object type and parameter information
     * @param context The execution context containing user and application information
     * @throws Exception if the find operation fails
     */
    @ServiceMethod(value = "FND.MNY")
    public void fndMny(Fun fun, ExecutionContext context) throws Exception {
        // Same split of K into a two-character type and the rest as parameter as in FND.ALL.
        String type = fun.getObj1().getK().length() > 2  ? fun.getObj1().getK().substring(0,2):fun.getObj1().getK();
        String parameter = fun.getObj1().getK().length() > 2  ? fun.getObj1().getK().substring(2):"";
        Map<String, String> variables = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        // IDS is a semicolon-separated list, for example "A;B" gives ["A", "B"]; when missing an
        // empty list is passed, and empty elements from doubled or trailing separators are handled
        // by the implementation.
        List<String> codes = variables.get("IDS")!=null ? Arrays.asList(variables.get("IDS").split(";")):new ArrayList<String>() ;
        Iterator<EntitySlice> entities = findMany(context, new EntityContext(),codes);
        int i = 0;
        while (entities.hasNext()) {
            TelbetixDataRowBuilder dataRowBuilder = TelbetixDataRowBuilder.builder();
            EntitySlice slice = entities.next();
            // Unlike FND.ALL and FND.BID, this ID column is written without a length.
            if (i==0) {
                // First iteration: write column headers
                writeDataColumn(TelbetixDataColumnBuilder.builder().name(ID_COLUMN_CODE).title("ID")
                        .obj(type + parameter).build());
            }
            // Write object identifier
            dataRowBuilder.cell(ID_COLUMN_CODE,
                    TelbetixDataCellBuilder.builder().obj(type, parameter, slice.getCode()).build());
            // Write all OAV columns and values
            for (String oavName : slice.getOavs().keySet()) {
                EntityOav oav = slice.getOavs().get(oavName);
                if (i==0) {
                    writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
                }
                dataRowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
            }
            writeDataRow(dataRowBuilder.build());
            i++;
        }
    }

    /**
     * Deletes an entity by its unique identifier using the DEL.BID RPG API operation.
     * Removes the entity and writes a deletion confirmation message.
     * 
     * @param fun The Fun object containing the entity identifier to delete
     * @param context The execution context containing user and application information
     * @throws Exception if the entity is not found or deletion fails
     */
    @ServiceMethod(value = "DEL.BID")
    public void delBid(Fun fun, ExecutionContext context) throws Exception {
        // The confirmation is written only after delete returns; any exception from it leaves no
        // message.
        delete(context, new EntityContext(), fun.getObj1().getK());
        writeMessage(TelbetixMessageBuilder.builder().message(fun.getObj1().getT() + fun.getObj1().getP() + " " + fun.getObj1().getK() + " deleted").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }

    /**
     * Creates a new entity with the given OAVs using the INS.NEW RPG API operation.
     * Writes the created entity as a data row and a creation confirmation message.
     * 
     * @param fun The Fun object containing the entity identifier and OAV values
     * @param context The execution context containing user and application information
     * @throws Exception if creation fails
     */
    @ServiceMethod(value = "INS.NEW")
    public void insNew(Fun fun, ExecutionContext context) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        // The OAVS value is itself a bracketed key/value list, parsed in a second pass below.
        String oavsString = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");
        Map<String, String> map = RegexManager.parseKeyValueBetweenBrackets(oavsString);
        LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();

        // Every value is kept as a string; no type conversion is done before create.
        map.forEach((oavName, oavValue) -> {
            EntityOav oav = new EntityOav();
            oav.setValue(oavValue);
            oavs.put(oavName, oav);
        });
        EntitySlice entity = new EntitySlice();
        entity.setCode(fun.getObj1().getK());
        entity.setOavs(oavs);
        // The output uses the slice returned by create, so a code or OAVs set by the
        // implementation are shown instead of the input.
        EntitySlice entitySlice = create(context, new EntityContext(), entity);
        TelbetixDataRowBuilder dataRowBuilder = TelbetixDataRowBuilder.builder();
        writeDataColumn(TelbetixDataColumnBuilder.builder().name(ID_COLUMN_CODE).title("ID").obj(type + parameter).build());
        dataRowBuilder.cell(ID_COLUMN_CODE, TelbetixDataCellBuilder.builder().obj(type, parameter, entitySlice.getCode()).build());
        for (String oavName : entitySlice.getOavs().keySet()) {
            EntityOav oav = entitySlice.getOavs().get(oavName);
            writeDataColumn(TelbetixDataColumnBuilder.builder().name(oavName).build());
            dataRowBuilder.cell(oavName, TelbetixDataCellBuilder.builder().objK(oav.getValue() != null ? oav.getValue().toString() : "").build());
        }
        writeDataRow(dataRowBuilder.build());
        writeMessage(TelbetixMessageBuilder.builder().message(type + parameter + " " + entitySlice.getCode() + " created").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }

    /**
     * Updates an existing entity by its unique identifier using the UPD.BID RPG API operation.
     * Modifies all provided OAVs for the specified entity and writes an update confirmation message.
     * 
     * @param fun The Fun object containing OAV information and values to update
     * @param context The execution context containing user and application information
     * @throws Exception if the update fails
     */
    @ServiceMethod(value = "UPD.BID")
    public void updBid(Fun fun, ExecutionContext context) throws Exception {
        String type = fun.getObj1().getT();
        String parameter = fun.getObj1().getP();
        // Only the OAVs present in the input are sent, and the implementation decides whether
        // absent ones are kept or cleared.
        String oavsString = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAVS");
        Map<String, String> map = RegexManager.parseKeyValueBetweenBrackets(oavsString);
        LinkedHashMap<String, EntityOav> oavs = new LinkedHashMap<>();
        map.forEach((oavName, oavValue) -> {
            EntityOav oav = new EntityOav();
            oav.setValue(oavValue);
            oavs.put(oavName, oav);
        });
        EntitySlice entity = new EntitySlice();
        entity.setCode(fun.getObj1().getK());
        entity.setOavs(oavs);
        update(context, new EntityContext(), entity);
        // The message echoes the requested code, since update returns nothing.
        writeMessage(TelbetixMessageBuilder.builder().message(type + parameter + " " + entity.getCode() + " updated").gravity(TelbetixMessage.TelbetixMessageGravity.INFO).build());
    }

    // Abstract methods for entity DAO operations

    /**
     * Retrieves an entity by its unique identifier.
     * 
     * @param context The execution context containing user and application information
     * @param entityContext The entity context
     * @param code The unique identifier of the entity to retrieve
     * @return EntitySlice containing the entity data with all OAVs
     * @throws Exception if the entity is not found or retrieval fails
     */
    public abstract EntitySlice findById(ExecutionContext context, EntityContext entityContext, String code) throws Exception;

    /**
     * Retrieves multiple entities by their identifiers
     * 
     * @param context The execution context containing user and application information
     * @param entityContext The entity context
     * @param codes The list of identifiers to retrieve
     * @return entities matching the specified identifiers
     * @throws Exception if the find operation fails
     */
    public abstract Iterator<EntitySlice> findMany(ExecutionContext context, EntityContext entityContext,List<String> codes) throws Exception;

    /**
     * Retrieves all entities.
     * 
     * @param context The execution context containing user and application information
     * @param entityContext The entity context
     * @return all entities
     * @throws Exception if the find operation fails
     */
    public abstract Iterator<EntitySlice> find(ExecutionContext context, EntityContext entityContext) throws Exception;

    /**
     * Creates a new entity with the specified OAVs.
     * 
     * @param context The execution context containing user and application information
     * @param entityContext The entity context
     * @param entity The EntitySlice containing the entity data to create
     * @return EntitySlice containing the created entity
     * @throws Exception if the creation fails
     */
    public abstract EntitySlice create(ExecutionContext context, EntityContext entityContext, EntitySlice entity) throws Exception;

    /**
     * Updates an existing entity with the specified OAVs.
     * 
     * @param context The execution context containing user and application information
     * @param entityContext The entity context
     * @param entity The entity containing the code and OAVs to update
     * @throws Exception if the entity is not found or update fails
     */
    public abstract void update(ExecutionContext context, EntityContext entityContext, EntitySlice entity) throws Exception;
    /**
     * Deletes an entity by its unique identifier.
     * 
     * @param context The execution context containing user and application information
     * @param entityContext The entity context
     * @param code The unique identifier of the entity to delete
     * @throws Exception if the entity is not found or deletion fails
     */
    public abstract void delete(ExecutionContext context, EntityContext entityContext, String code) throws Exception;
}
