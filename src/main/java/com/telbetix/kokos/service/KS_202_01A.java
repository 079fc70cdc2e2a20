/*
 * Drives an editable data table for one entity class through four function methods. *INIT writes
 * the columns, a setup command and one row: blank for insert, or the stored entity for update and
 * delete. *INSERT and *UPDATE share executeWriteOperation, which writes the columns and a close
 * action, parses the payload and applies the write, then re-reads and writes the rows matched by
 * the request, followed by an error or success message. *DELETE removes the entity by id and
 * writes only a success message and a close action. Each method opens its own EntityManager in
 * try-with-resources, and row output flows through writeRow, toCellValue and writeRowData.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.entity.EntityManager;
import com.telbetix.kokos.sdk.entity.converter.EntityConverterManager;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixActionType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.updatedatatable.UpdateDataTablePayload;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.TelbetixSetupBuilder;
import com.telbetix.kokos.sdk.util.UpdatePayloadOperation;
import com.telbetix.kokos.service.utils.UpdatePayloadParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_202_01A")
public class KS_202_01A extends EntityKokosService {

    private static final String INIT_FM = "*INIT";

    private static final String INSERT_FM = "*INSERT";

    private static final String UPDATE_FM = "*UPDATE";

    private static final String DELETE_FM = "*DELETE";

    private static final String SUCCESS_MESSAGE = "Operation executed successfully";

    private static final Logger LOG = LoggerFactory.getLogger(KS_202_01A.class);

    @DocsServiceMethod(component = "EXB", function = INIT_FM,
            obj1 = @DocsServiceParam(params = {"OG;;[ENTITY_CLASS]", "[ENTITY_CLASS];;[CODE]"}),
            description = "Service to initialize the Telbetix's update protocol")
    @ServiceMethod(INIT_FM)
    public void init(Fun fun, ExecutionContext context) throws Exception {
        // The manager is closed when init returns or throws, after every row has been written.
        try (EntityManager<EntityInterface> entityManager = buildEntityManager(fun, context)) {
        EntityDefinition definition = entityManager.getDefinition();

        // A null parse result fails here with a NullPointerException, before any column or row is
        // written.
        UpdatePayloadOperation op = Objects.requireNonNull(UpdatePayloadParser.parseInit(fun)).operation();

        // Only a delete shows its row locked, so the user sees the data but cannot edit it.
        boolean shouldLockFields = op == UpdatePayloadOperation.DELETE;
        // Passing false sends no close action, so the form stays open for the user to fill in or
        // confirm.
        writeColumns(entityManager, false);
        writeCommand(op.getFunctionMethod(), op.getDescription());

        switch (op) {
            case INSERT:
                // Insert gets one row with row id 0, every OAV set to an empty string and all
                // cells unlocked.
                writeEmptyRow(definition);
                break;
            case UPDATE:
            case DELETE:
                String entityCode = fun.getObj1().getK();
                // The K value of obj1 carries the entity code as text; it is converted through the
                // id OAV's definition into the value findById expects.
                Object id = EntityConverterManager.cellValueToValue(definition.getOavs().get(definition.getIdOav()), entityCode);
                EntityInterface entity = entityManager.findById(id);
                writeRow(entity, definition, context, shouldLockFields, 0);
                break;
            default:
                // Reached for any parsed operation other than INSERT, UPDATE or DELETE, after
                // columns and command were already written.
                throw new UnsupportedOperationException(String.format("Operation %s unsupported", op.getFunctionMethod()));
        }
        }

    }

    @DocsServiceMethod(component = "EXB", function = INSERT_FM,
            obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
            description = "Inserts a new entity instance")
    @ServiceMethod(INSERT_FM)
    public void insert(Fun fun, ExecutionContext context) throws Exception {
        // Only the write step differs between insert and update; the method reference plugs it
        // into the shared flow.
        executeWriteOperation(fun, context, EntityWriteOperations::executeInsert);
    }

    @DocsServiceMethod(component = "EXB", function = UPDATE_FM,
            obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
            description = "Updates an existing entity instance")
    @ServiceMethod(UPDATE_FM)
    public void update(Fun fun, ExecutionContext context) throws Exception {
        executeWriteOperation(fun, context, EntityWriteOperations::executeUpdate);
    }

    @DocsServiceMethod(component = "EXB", function = DELETE_FM,
            obj1 = @DocsServiceParam(param = "OG;;[ENTITY_CLASS]"),
            description = "Deletes an existing entity instance")
    @ServiceMethod(DELETE_FM)
    public void delete(Fun fun, ExecutionContext context) throws Exception {
        try (EntityManager<EntityInterface> entityManager = buildEntityManager(fun, context)) {
            // As in init, the id comes from obj1's K, converted by the id OAV's definition.
            Object id = EntityConverterManager.cellValueToValue(entityManager.getDefinition().getOavs().get(entityManager.getDefinition().getIdOav()),
                    fun.getObj1().getK());
            // Unlike insert and update, no columns or rows are written back, and a failure here
            // propagates instead of becoming an error message.
            new EntityWriteOperations(entityManager).executeDelete(id);

            // Writing Message OK
            writeMessage(TelbetixMessageBuilder.builder().message(SUCCESS_MESSAGE).gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build());
            writeAction(TelbetixActionBuilder.builder().type(TelbetixActionType.CLOSE).build());
        }
    }

    private void executeWriteOperation(Fun fun, ExecutionContext executionContext, PayloadOperation operation) throws Exception {
        // Set only by the catch below, and used at the end to suppress the success message.
        boolean error = false;
        // This manager is closed by try-with-resources, like the one in delete.
        try (EntityManager<EntityInterface> entityManager = buildEntityManager(fun, executionContext)) {
        // Columns and the close action are emitted before the write is attempted, so they reach
        // the client even when the write fails.
        writeColumns(entityManager, true);

        boolean shouldLockFields = false;
        // Any failure in parsing or in the write is caught here, so the rows are still written
        // afterwards and the error reaches the user as a message.
        try {
            EntityWriteOperations writeOps = new EntityWriteOperations(entityManager);
            UpdateDataTablePayload payload = UpdatePayloadParser.parse(fun);

            // Set before apply, so a failed delete still locks its rows; if parsing itself fails,
            // the flag stays false.
            shouldLockFields = payload.getOperation() == UpdatePayloadOperation.DELETE;
            operation.apply(writeOps, payload);

        } catch (Exception e) {
            error = true;
            LOG.error("Error during write operation", e);
            writeMessage(
                    TelbetixMessageBuilder.builder()
                            .message(String.format("Error verified - %s", e))
                            .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                            .build());
        }

        // Rows are re-read with the query built from the request, so they show the stored state
        // after the write, or the unchanged state after a failure.
        writeRows(fun, entityManager, executionContext, shouldLockFields);

        // Writing Message OK
        if (!error) {
            writeMessage(TelbetixMessageBuilder.builder().message(SUCCESS_MESSAGE).gravity(TelbetixMessage.TelbetixMessageGravity.INFO).mode(TelbetixMessage.TelbetixMessageMode.TN).build());
        }
        }
    }

    /**
     * Write the columns of the table.
     *
     * @param entityManager {@link EntityManager} of the entity
     * @param autoclose     if true, a close action will be sent back
     * @throws Exception
     */
    private void writeColumns(EntityManager<EntityInterface> entityManager, boolean autoclose) throws Exception {
        EntityDefinition entityDefinition = entityManager.getDefinition();
        // One column per OAV, in the definition's map iteration order.
        for (Map.Entry<String, EntityOavDefinition> entry : entityDefinition.getOavs().entrySet()) {
            String oavName = entry.getKey();
            EntityOavDefinition oavDef = entry.getValue();
            // A column is the key when the OAV name equals the entity class name; for example,
            // class "ORD" with an OAV "ORD" marks that column as the key.
            boolean entityDefinitionMatchesOav = entityDefinition.getEntityClass().equals(oavName);
            boolean isIdOavWithAutogenerated = isIdOavAutogenerated(oavName, entityDefinition);
            TelbetixDataColumn column = buildNestedAwareColumn(oavName, oavDef);
            column.setVisible(!isIdOavWithAutogenerated);
            column.setEditable(!isIdOavWithAutogenerated);
            column.setIsKey(entityDefinitionMatchesOav);
            column.setUseAs(entityDefinitionMatchesOav ? "Key" : null);
            writeDataColumn(column);
        }
        if (autoclose) {
            writeAction(TelbetixActionBuilder.builder().type(TelbetixActionType.CLOSE).build());
        }
    }

    private void writeRows(Fun fun, EntityManager<EntityInterface> entityManager, ExecutionContext executionContext, boolean shouldLockFields) throws Exception {
        EntityDefinition def = entityManager.getDefinition();
        // The query comes from the request, so the rows returned may be none, one or many.
        Iterator<EntityInterface> it = entityManager.find(EntityQuery.fromFun(fun)).iterator();
        int rowCount = 0;
        while (it.hasNext()) {
            // Post-increment gives the first row id 0, the next 1, and so on.
            writeRow(it.next(), def, executionContext, shouldLockFields, rowCount++);
        }
    }

    private void writeRow(EntityInterface entity, EntityDefinition def, ExecutionContext executionContext, boolean shouldLockFields, int rowCount) throws Exception {
        // Values are gathered using the entity's own definition, while cells are built from def's
        // OAVs; an OAV missing from the entity's definition yields a null cell value.
        EntityDefinition entityDef = entity.getEntityDefinition(def.getEntityClass(), executionContext);
        Map<String, Object> entityData = new HashMap<>();
        for (Map.Entry<String, EntityOavDefinition> entry : entityDef.getOavs().entrySet()) {
            String oavName = entry.getKey();
            EntityOavDefinition oav = entry.getValue();
            entityData.put(oavName, toCellValue(entity, oavName, oav));
        }
        writeRowData(entityData, def, shouldLockFields, rowCount);
    }

    private void writeRowData(Map<String, Object> entityData, EntityDefinition def, boolean shouldLockFields, int rowCount) throws Exception {
        TelbetixDataRowBuilder rowBuilder = TelbetixDataRowBuilder.builder()
                .rowId(String.valueOf(rowCount));
        for (Map.Entry<String, EntityOavDefinition> entry : def.getOavs().entrySet()) {
            String oavName = entry.getKey();
            EntityOavDefinition oavDef = entry.getValue();
            // The id OAV is always mandatory
            boolean mandatory = oavName.equals(def.getIdOav());
            boolean isIdOavWithAutogenerated = isIdOavAutogenerated(oavName, def);
            String shape = "";
            // The list check comes first, so a list OAV is AML even if it is not primitive; a
            // non-list, non-primitive OAV is ACP, and a primitive one keeps the empty shape.
            if (oavDef.isListClass()) {
                shape = "AML";
            } else if (!oavDef.isPrimitiveClass()) {
                shape = "ACP";
            }
            TelbetixDataCellBuilder cellBuilder = TelbetixDataCellBuilder.builder()
                    .value(entityData.get(oavName))
                    .editable(!isIdOavWithAutogenerated && !shouldLockFields)
                    .shape(shape)
                    .mandatory(mandatory);
            // A non-null override from the nested-aware helper takes precedence over the OAV's own
            // entity class as the cell's object.
            TelbetixDataObj objOverride = nestedAwareObjOverride(oavDef);
            if (objOverride != null) {
                cellBuilder.obj(objOverride);
            } else {
                cellBuilder.obj(oavDef.getEntityClass());
            }
            rowBuilder.cell(oavName, cellBuilder.build());
        }
        writeDataRow(rowBuilder.build());
    }

    private void writeEmptyRow(EntityDefinition def) throws Exception {
        Map<String, Object> emptyData = new HashMap<>();
        // An empty string rather than null is stored for every OAV of the definition.
        def.getOavs().keySet().forEach(oavName -> emptyData.put(oavName, ""));
        writeRowData(emptyData, def, false, 0);
    }

    /**
     * Given an entity instance, a OAV name and its definition, return the cell
     * value to be shown.
     *
     * @param entity        {@link EntityInterface} instance
     * @param oavName       name of the OAV
     * @param oavDefinition definition of the OAV
     * @return value of the cell
     */
    private Object toCellValue(EntityInterface entity, String oavName, EntityOavDefinition oavDefinition) {
        // An absent OAV value becomes null before the nested-aware helper decides the value to
        // show.
        return nestedAwareCellValueOrFallback(oavDefinition, entity.getOavValue(oavName).orElse(null));
    }

    private void writeCommand(String commandId, String commandDescription) {
        // *UPDATE gets no setup at all; the other commands set the INP component's SubmitButton to
        // "No" and send the command id as value with its description as decode.
        if (!commandId.equals(UPDATE_FM)) {
            writeSetup(TelbetixSetupBuilder.builder()
                    .componentSetup("INP", Map.of("SubmitButton", "No"))
                    .command(TelbetixDataNodeBuilder.builder()
                            .value(commandId)
                            .decode(commandDescription)
                            .build())
                    .build());
        }
    }

    /**
     * Functional interface that executes one of the execute methods of {@link EntityWriteOperations}.
     */
    @FunctionalInterface
    private interface PayloadOperation {

        /**
         * Applies one of the execute methods of {@link EntityWriteOperations}.
         *
         * @param writeOps {@link EntityWriteOperations} instance
         * @param payload  {@link UpdateDataTablePayload} instance
         */
        void apply(EntityWriteOperations writeOps, UpdateDataTablePayload payload) throws Exception;
    }
}
