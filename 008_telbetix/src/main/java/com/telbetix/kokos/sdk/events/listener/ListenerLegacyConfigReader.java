/*
 * Builds an A37Config for one section by running a fixed sequence of fun calls through an
 * ExecutionContext built for the given app, then writes it through
 * EventUtils.writeListenerConfigurations under the unstripped section id. The calls run in order:
 * the header's active flag, the section's Pgm and TTL, its Name/Value settings, and then, for each
 * sub, that sub's variable rows and message variable names. Each query is a format template whose
 * %s is filled with the stripped section id, its first dotted part, or a sub id.
 */
package com.telbetix.kokos.sdk.events.listener;

import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.Sub;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Reads the legacy A37 configuration of a section and writes it
 * as a listener configuration snapshot.
 */
public class ListenerLegacyConfigReader {

	private static final String SUPPRV_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUPPRV))";
	private static final String CLSSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CLSSEZ))";
	private static final String CNFSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CNFSEZ))";
	private static final String SUB_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::SUB))";
	private static final String SUBVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUBVAR))";
	private static final String MSGVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.MSGVAR))";
	
	public void readLegacyConfig(String sez, String app) throws Exception {
		ExecutionContext context = CallerUtils.buildExecutionContext(null, app);
		context.setServiceCaller(new ServiceCaller());

		A37Config a37Config = new A37Config();
		
		// STEP 1 - Read header
		a37Config.setId(sez);
		sez = sez.replace("LOA37_", ""); // Needed for next fun executions
		// Only the text before the first dot goes into the header query; for example, a stripped
		// sez of "X.Y" queries with "X", while the later queries use the full "X.Y".
		TelbetixDataTable header = context.executeFun(Fun.fromString(String.format(SUPPRV_FUN, sez.split("\\.")[0])), TelbetixDataTable.class);
		// Active is true only when the cell is exactly "1"; any other value, including an empty
		// one, gives false.
		boolean active = ((TelbetixDataCell) ((TelbetixDataRow) header.getRows().getFirst()).getCells().get("Active")).getValue().equals("1"); 
		a37Config.setActive(active);
		
		// STEP 2 - Read LOA37 configuration refs
		TelbetixDataTable clssez = context.executeFun(Fun.fromString(String.format(CLSSEZ_FUN, sez)), TelbetixDataTable.class);
		if(clssez.getRows().isEmpty()) {
			// This is an inconsistency and might mean even other problems:
			throw new IllegalArgumentException("No configuration found for sez: " + sez);
		}
		String pgm = ((TelbetixDataCell) ((TelbetixDataRow) clssez.getRows().getFirst()).getCells().get("Pgm")).getValue(); 
		// An empty EvtTTL falls back to 30000 ms; a non-numeric value makes parseLong throw, which
		// aborts the read before any snapshot is written.
		long ttl = ((TelbetixDataCell) ((TelbetixDataRow) clssez.getRows().getFirst()).getCells().get("EvtTTL")).getValue().isEmpty() ? 
				30000L : Long.parseLong(((TelbetixDataCell) ((TelbetixDataRow) clssez.getRows().getFirst()).getCells().get("EvtTTL")).getValue());
		
		// Pgm is fixed here, and the Pgm column read above is stored as the exit instead.
		a37Config.setPgm("LOA37_SE");
		a37Config.setExit(pgm);
		a37Config.setEnv(app);
		a37Config.setTtl(ttl);
		
		// STEP 3 - Read A37 configurations
		TelbetixDataTable cnfsez = context.executeFun(Fun.fromString(String.format(CNFSEZ_FUN, sez)), TelbetixDataTable.class);
		Map<String, String> listenerCfg = new HashMap<>();
		// If two rows share a Name, the later row's Value replaces the earlier one in the map.
		for (TelbetixDataRow row : cnfsez.getRows()) {
			String key = ((TelbetixDataCell) row.getCells().get("Name")).getValue();
			String value = ((TelbetixDataCell) row.getCells().get("Value")).getValue();
			listenerCfg.put(key, value);
		}
		a37Config.setListenerCfg(listenerCfg);
		
		// STEP 4 - Read subs
		List<Sub> subList = new ArrayList<Sub>();
		List<String> evtVariables = new ArrayList<String>();
		TelbetixDataTable subHeader = context.executeFun(Fun.fromString(String.format(SUB_FUN, sez)), TelbetixDataTable.class);
		for (TelbetixDataRow row : subHeader.getRows()) {
			Sub sub = new Sub();
			// The sub id is the stripped section id joined to the row's Cod, and it fills %s for
			// both queries for this sub.
			String subId = sez + "." + ((TelbetixDataCell) row.getCells().get("Cod")).getValue();
			sub.setId(subId);
			
			List<Map<String, String>> subCfg = new ArrayList<Map<String, String>>();
			TelbetixDataTable subvar = context.executeFun(Fun.fromString(String.format(SUBVAR_FUN, subId)), TelbetixDataTable.class);
			// Each variable row becomes its own map of every cell name to its value, and rows keep
			// the order the table returns.
			for (TelbetixDataRow subRow : subvar.getRows()) {
				HashMap<String, String> subProperties = new HashMap<String, String>();
				for (String key : subRow.getCells().keySet()) {
					subProperties.put(key, ((TelbetixDataCell) subRow.getCells().get(key)).getValue());
				}
				subCfg.add(subProperties);
			}
			sub.setSubCfg(subCfg);
			subList.add(sub);
		
			// STEP 5 - Read expected parameters
			TelbetixDataTable msgvar = context.executeFun(Fun.fromString(String.format(MSGVAR_FUN, subId)), TelbetixDataTable.class);
			for (TelbetixDataRow msgRow : msgvar.getRows()) {
				// Names from all subs go into one list, duplicates included; if there are no subs,
				// setEvtVariables is never called.
				String msgVarName = ((TelbetixDataCell) msgRow.getCells().get("Name")).getValue();
				evtVariables.add(msgVarName);
			}
			// This runs once per sub with the one list that gathers every sub's message variables.
			a37Config.setEvtVariables(evtVariables);
		}
		
		// This runs even when the sub table is empty, so the snapshot then holds an empty sub
		// list.
		a37Config.setSubs(subList);
		
		// STEP 6 - Write Listener snapshot
		EventUtils.writeListenerConfigurations(a37Config.getId(), EventUtils.LISTENERS_BASE_DIR, a37Config);
	}
}
