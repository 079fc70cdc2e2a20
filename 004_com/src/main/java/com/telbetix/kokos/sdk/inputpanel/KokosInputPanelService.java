/*
 * Base class for services that serve an input panel through two service methods driven by a
 * KokosInputPanelStrategy. *INIT asks the strategy to load data and configuration, converts them
 * with InputPanelAdapterService into a one-row table and writes its columns and row. *UPDATE
 * parses the bracketed AFTER and optional BEFORE entries from the call input and hands them to the
 * strategy's save. It then writes each returned message and, when the response asks for it, writes
 * the panel again from the response's data and configuration. The adapter is created once per
 * service instance.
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
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class KokosInputPanelService extends KokosService {

	/**
	 * AFTER is always read from the parsed input. BEFORE may be missing, and then the save payload
	 * carries no before data.
	 */
	private static final String BEFORE = "BEFORE";
	private static final String AFTER = "AFTER";
	private final InputPanelAdapterService adapter = new InputPanelAdapterService();
	private KokosInputPanelStrategy strategy;

	public KokosInputPanelService(KokosInputPanelStrategy strategy) {
		this.strategy = strategy;
	}

	@ServiceMethod("*UPDATE")
	public void update(Fun fun, ExecutionContext context) throws Exception {
		// The save step is passed in as a function, so a subclass can call the protected
		// writeUpdate with a different save.
		Function<InputPanelSavePayload, InputPanelSaveResponse> save = payload -> strategy.save(payload);
		writeUpdate(fun, context, save);
	};

	@ServiceMethod("*INIT")
	public void init(Fun fun, ExecutionContext context) throws Exception {
		InputPanelLoadResponse loadResponse = strategy.load();
		createInputPanel(fun, context, loadResponse.getData(), loadResponse.getConfiguration());
	};

	private void createInputPanel(Fun fun, ExecutionContext context, InputPanelData data,
			InputPanelConfiguration configuration) throws Exception {
		TelbetixDataTable table = adapter.adaptToDataDataset(data, configuration);
		writeDataColumns(table.getColumns());
		List<TelbetixDataRow> rows = table.getRows();
		// Only the first row is written; the adapter builds exactly one.
		if (rows.size() >= 1) {
			writeDataRow(rows.get(0));
		}
	}

	protected void writeUpdate(Fun fun, ExecutionContext context,
			Function<InputPanelSavePayload, InputPanelSaveResponse> save) throws Exception {
		InputPanelDataAdapterService dataAdapter = new InputPanelDataAdapterService();
		// The input is parsed twice: this outer pass splits it into AFTER and BEFORE entries, and
		// each entry's text is then parsed again into name and value pairs.
		Map<String, String> input = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
		String afterPayload = input.get(AFTER);
		Map<String, String> afterMap = RegexManager.parseKeyValueBetweenBrackets(afterPayload);
		InputPanelData afterInputPanelData = new InputPanelData(dataAdapter.mapCellsFromMap(afterMap));
		InputPanelData beforeInputPanelData = null;
		String beforePayload = input.get(BEFORE);
		if (beforePayload != null) {
			Map<String, String> beforeMap = RegexManager.parseKeyValueBetweenBrackets(beforePayload);
			beforeInputPanelData = new InputPanelData(dataAdapter.mapCellsFromMap(beforeMap));
		}
		// The two-argument payload is chosen only when BEFORE was present, so getBefore stays null
		// otherwise.
		InputPanelSavePayload savePayload = beforeInputPanelData != null
				? new InputPanelSavePayload(afterInputPanelData, beforeInputPanelData)
				: new InputPanelSavePayload(afterInputPanelData);
		InputPanelSaveResponse response = save.apply(savePayload);
		// Each strategy message is rebuilt as a TelbetixMessage, and its gravity and mode are
		// converted through their toString text and the target enums' fromString.
		response.getMessages().stream()
				.map(message -> TelbetixMessageBuilder.builder().message(message.getMessage())
						.gravity(TelbetixMessage.TelbetixMessageGravity.fromString(message.getGravity().toString()))
						.mode(TelbetixMessage.TelbetixMessageMode.fromString(message.getMode().toString())).build())
				.forEach(m -> {
					System.out.println(m.getMessage());
					// A failure while writing one message is printed and the loop moves on, so it
					// stops neither the remaining messages nor the rerender.
					try {
						writeMessage(m);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
		// Rerendering repeats the *INIT output path, but with the data and configuration from the
		// save response instead of a fresh load.
		if (response.isRerender()) {
			createInputPanel(fun, context, response.getData(), response.getConfiguration());
		}
	};

}
