/*
 * Builds a listener configuration from a fixed sequence of function calls against the app's
 * backend, then writes it under EventUtils.LISTENERS_BASE_DIR. The first query reads the active
 * flag, the next the program and event TTL, then name/value settings, and finally each sub with
 * its variable rows and message variable names. Every call runs in order, and any exception
 * reaches the caller; KokosListener only logs it.
 */
package com.telbetix.kokos.sdk.events.listener;

import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.Sub;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerLegacyConfigReader {

    /**
     * Each template takes one %s: the section code, or the sub id for the sub-level templates.
     */
    private final static String SUPPRV_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUPPRV))";
    private final static String CLSSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CLSSEZ))";
    private final static String CNFSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CNFSEZ))";
    private final static String SUB_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::SUB))";
    private final static String SUBVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUBVAR))";
    private final static String MSGVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.MSGVAR))";


    /**
     * sez is the full listener id and is kept unchanged as the config id; app selects the
     * execution context.
     */
    public void readLegacyConfig(String sez, String app) throws Exception {

        ExecutionContext context = CallerUtils.buildExecutionContext(null, app);
        context.setServiceCaller(new ServiceCaller());

        A37Config a37Config = new A37Config();
        a37Config.setId(sez);

        // Example: "LOA37_AB.CD" becomes "AB.CD", and the next query uses only "AB", the part
        // before the first dot.
        sez = sez.replace("LOA37_", "");

        TelbetixDataTable header = context.executeFun(Fun.fromString(String.format(SUPPRV_FUN, sez.split("\\.")[0])), TelbetixDataTable.class);
        // Active only when the first row's Active cell equals the string "1"; any other value
        // gives false.
        boolean active = header.getRows().getFirst().getCells().get("Active").getValue().equals("1");
        a37Config.setActive(active);

        TelbetixDataTable clssez = context.executeFun(Fun.fromString(String.format(CLSSEZ_FUN, sez)), TelbetixDataTable.class);
        // A section with no rows is rejected before any field below is read.
        if (clssez.getRows().isEmpty()) {
            throw new IllegalArgumentException("No configuration found for sez: " + sez);
        }

        Object pgm = clssez.getRows().getFirst().getCells().get("Pgm").getValue();
        Object evtTTL = clssez.getRows().getFirst().getCells().get("EvtTTL").getValue();
        // A blank string falls back to 30000. Otherwise the value is parsed, so "60000" gives
        // 60000 and a non-numeric value throws NumberFormatException.
        long ttl = (evtTTL instanceof String && ((String) evtTTL).isBlank()) ? 30000 : Long.parseLong(evtTTL.toString());

        // The program name is fixed; a Pgm cell that is not a String leaves exit null.
        a37Config.setPgm("LOA37_SE");
        a37Config.setExit(pgm instanceof String ? (String) pgm : null);
        a37Config.setEnv(app);
        a37Config.setTtl(ttl);

        TelbetixDataTable cnfsez = context.executeFun(Fun.fromString(String.format(CNFSEZ_FUN, sez)), TelbetixDataTable.class);
        Map<String, String> listenerCfg = new HashMap<>();

        // Rows whose Name or Value is not a String are dropped, and a repeated name keeps its last
        // value.
        for (TelbetixDataRow row : cnfsez.getRows()) {
            Object key = row.getCells().get("Name").getValue();
            Object value = row.getCells().get("Value").getValue();
            if (key instanceof String && value instanceof String) {
                listenerCfg.put(key.toString(), value.toString());
            }
        }

        a37Config.setListenerCfg(listenerCfg);

        List<Sub> subList = new ArrayList<>();
        List<String> evtVariables = new ArrayList<>();
        TelbetixDataTable subHeader = context.executeFun(Fun.fromString(String.format(SUB_FUN, sez)), TelbetixDataTable.class);

        for (TelbetixDataRow row : subHeader.getRows()) {

            Sub sub = new Sub();
            // Example: the section "AB.CD" with Cod "01" gives the sub id "AB.CD.01".
            String subId = sez + "." + row.getCells().get("Cod").getValue();
            sub.setId(subId);

            List<Map<String, String>> subCfg = new ArrayList<>();
            TelbetixDataTable subvar = context.executeFun(Fun.fromString(String.format(SUBVAR_FUN, subId)), TelbetixDataTable.class);

            for (TelbetixDataRow subRow : subvar.getRows()) {

                HashMap<String, String> subProperties = new HashMap<>();
                // Every cell of the row is copied, and values that are not Strings are stored as
                // null.
                for (String key : subRow.getCells().keySet()) {
                    Object value = subRow.getCells().get(key).getValue();
                    subProperties.put(key, value instanceof String ? value.toString() : null);
                }
                subCfg.add(subProperties);
            }

            sub.setSubCfg(subCfg);
            subList.add(sub);

            TelbetixDataTable msgvar = context.executeFun(Fun.fromString(String.format(MSGVAR_FUN, subId)), TelbetixDataTable.class);

            for (TelbetixDataRow msgRow : msgvar.getRows()) {
                Object msgVarName = msgRow.getCells().get("Name").getValue();
                // Names that are not Strings are still added, as null entries.
                evtVariables.add(msgVarName instanceof String ? msgVarName.toString() : null);
            }

            // One list gathers the message variables of every sub; with no subs it stays unset.
            a37Config.setEvtVariables(evtVariables);
        }

        a37Config.setSubs(subList);

        // Written under the full, unstripped id, which is the same id KokosListener passes to
        // loadListenerConfigurations.
        EventUtils.writeListenerConfigurations(a37Config.getId(), EventUtils.LISTENERS_BASE_DIR, a37Config);
    }


}
