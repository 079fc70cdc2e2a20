package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility superclass to call NodeExecutor programs. This is not a pure FUN implementation. 
 * For pure FUN please use the {@link KokosService} class.
 * 
 *
 */
public abstract class KokosCallableProgram extends KokosService {

	/**
	 * Fields are set first because the write methods below depend on them. This is the entry
	 * point the service caller dispatches to, in place of the FUN-method lookup.
	 */
	@Override
	public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer)
			throws Exception {
		this.printer = printer;
		this.out = out;

		Class<?>[] parameters = new Class<?>[] { Map.class, ExecutionContext.class };
		// Looks up the public two-argument execute; the subclass must implement it.
		Method method = this.getClass().getMethod("execute", parameters);
		String rawEntry = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "ENTRY");

		// A FUN with no ENTRY section parses as an empty string, so the program still runs, with
		// whatever map parsing empty input yields.
		Map<String, String> rawParams = RegexManager
				.parseKeyValueBetweenBrackets((rawEntry != null) ? rawEntry : "");

		@SuppressWarnings("unchecked")
		Map<String, String> rawReturnValue = (Map<String, String>) method.invoke(this, rawParams, context);

		List<TelbetixDataColumn> columns = new ArrayList<>();
		TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
		// One column per returned key, and a single row holding each value as cell objK; key order
		// follows the map's iteration order.
		for (String key : rawReturnValue.keySet()) {
			columns.add(TelbetixDataColumnBuilder.builder().name(key).title(key).build());

			row.cell(key, TelbetixDataCellBuilder.builder().objK(rawReturnValue.get(key)).build());
		}
		this.writeDataColumns(columns);
		this.writeDataRow(row.build());

	}

	/**
	 * Override this method to write the actual service implementation.
	 * 
	 * @param parameters
	 * @param context
	 * @return a Map of key-values that represent the service output fields
	 */
	public abstract Map<String, String> execute(Map<String, String> parameters, ExecutionContext context)
			throws Exception;

}
