/*
 * Runs an input panel whose behaviour comes from a KokosInputPanelStrategy, with one handler per
 * service method. *INIT loads data and configuration from the strategy, writes the panel's columns
 * and first row, then writes any load actions. *UPDATE and *CHECK both go through writeUpdate,
 * which parses the call input into after and optional before cells, passes them to the given
 * strategy function, and writes the returned messages and actions. The panel is redrawn only when
 * the response asks for it. *EXIT hands the call straight to the strategy.
 */
package com.telbetix.kokos.sdk.inputpanel;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelConfiguration;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelData;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelLoadResponse;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelSavePayload;
import com.telbetix.kokos.sdk.inputpanel.strategy.InputPanelSaveResponse;
import com.telbetix.kokos.sdk.inputpanel.strategy.KokosInputPanelStrategy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.UpdatePayload;
import com.telbetix.kokos.sdk.util.UpdatePayloadUtils;

import java.util.List;
import java.util.function.Function;

public abstract class KokosInputPanelService extends KokosService {

    /**
     * Built once per service and reused by every createInputPanel call to turn panel data plus
     * configuration into a table.
     */
    private final InputPanelAdapterService adapter = new InputPanelAdapterService();
    private KokosInputPanelStrategy strategy;

    public KokosInputPanelService(KokosInputPanelStrategy strategy) {
        this.strategy = strategy;
    }

    @ServiceMethod("*UPDATE")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        // Any exception from save is not caught here and leaves through writeUpdate.
        Function<InputPanelSavePayload, InputPanelSaveResponse> save = payload -> {
            return this.strategy.save(payload);
        };
        writeUpdate(fun, context, save);
    }

    @ServiceMethod("*INIT")
    public void init(Fun fun, ExecutionContext context) throws Exception {
        InputPanelLoadResponse loadResponse = strategy.load();
        createInputPanel(fun, context, loadResponse.getData(), loadResponse.getConfiguration());
        // Actions go out only after the panel's columns and row have been written.
        if (loadResponse.getActions().size() > 0) {
            loadResponse.getActions().stream().forEach(action -> { this.writeAction(action); });
        }
    }

    /**
     * Writes the columns, then only the first row of the adapted table; further rows are dropped,
     * and an empty table yields columns alone.
     */
    private void createInputPanel(Fun fun, ExecutionContext context, InputPanelData data, InputPanelConfiguration configuration) throws Exception {
        TelbetixDataTable table;
        table = adapter.adaptToDataDataset(data, configuration);
        writeDataColumns(table.getColumns());
        List<TelbetixDataRow> rows = table.getRows();
        if (rows.size() >= 1) {
            writeDataRow(rows.get(0));
        }
    }

    protected void writeUpdate(Fun fun, ExecutionContext context, Function<InputPanelSavePayload, InputPanelSaveResponse> save)
		throws Exception {
        InputPanelDataAdapterService dataAdapter = new InputPanelDataAdapterService();
        // The before section is optional: without it the single-argument payload constructor is
        // used, so the strategy sees no previous values.
        UpdatePayload payload = UpdatePayloadUtils.parseUpdateString(fun.getINPUT());
        InputPanelData afterInputPanelData = new InputPanelData(dataAdapter.mapCellsFromMap(payload.getAfter()));
        InputPanelData beforeInputPanelData = null;
        if (payload.getBefore() != null) {
            beforeInputPanelData = new InputPanelData(dataAdapter.mapCellsFromMap(payload.getBefore()));
        }
        InputPanelSavePayload savePayload = beforeInputPanelData != null
            ? new InputPanelSavePayload(afterInputPanelData, beforeInputPanelData)
            : new InputPanelSavePayload(afterInputPanelData);
        // Gravity and mode move across by their toString text, so the TelbetixMessage fromString
        // lookups must accept those names.
        InputPanelSaveResponse response = save.apply(savePayload);
        response
            .getMessages()
            .stream()
            .map(message ->
                TelbetixMessageBuilder
                    .builder()
                    .message(message.getMessage())
                    .gravity(TelbetixMessage.TelbetixMessageGravity.fromString(message.getGravity().toString()))
                    .mode(TelbetixMessage.TelbetixMessageMode.fromString(message.getMode().toString()))
                    .build()
            )
            .forEach(
                m -> {
                    System.out.println(m.getMessage());
                    // A failure writing one message is printed and skipped, so the remaining
                    // messages and the actions are still written.
                    try {
                        writeMessage(m);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            );
        if (response.getActions().size() > 0) {
            response.getActions().stream().forEach(action -> { this.writeAction(action); });
        }
        // The redraw uses the data and configuration from the response, not the submitted values,
        // and comes after messages and actions.
        if (response.isRerender()) {
            createInputPanel(fun, context, response.getData(), response.getConfiguration());
        }
    }

    @ServiceMethod("*CHECK")
    public void check(Fun fun, ExecutionContext context) throws Exception {
        Function<InputPanelSavePayload, InputPanelSaveResponse> check = payload -> {
            try {
                // The Function lambda cannot throw checked exceptions, so any failure from check
                // is rethrown wrapped in a RuntimeException.
                return this.strategy.check(payload);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        writeUpdate(fun, context, check);
    }

    @ServiceMethod("*EXIT")
    public void exit(Fun fun, ExecutionContext context) throws Exception {
        this.strategy.exit(fun, context);
    }
}
