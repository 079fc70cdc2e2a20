/*
 * Rebuilds a listener's A37Config from a series of fun calls, all run through one ExecutionContext
 * for the given app, and writes it as the YAML file that KokosListener later loads. The calls fill
 * the config in order: the header's active flag, the class row's exit program and TTL, the
 * name/value settings, and then each sub's variable rows and message variable names.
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

public class ListenerLegacyConfigReader {

    // MAT.TAG fun templates
    private static final String SUPPRV_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUPPRV))";
    /**
     * Each template takes one %s, which is filled with the stripped listener code or with a sub
     * id.
     */
    private static final String CLSSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CLSSEZ))";
    private static final String CNFSEZ_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.CNFSEZ))";
    private static final String SUB_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::SUB))";
    private static final String SUBVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.SUBVAR))";
    private static final String MSGVAR_FUN = "F(EXB;LOA37_SE;MAT.TAG) 1(;;%s) P(Tag(::A37.MSGVAR))";


    /**
     * The stored id keeps the LOA37_ prefix, so the written file name matches the id that
     * KokosListener loads. All lookups after this use the stripped code.
     */
    public void readLegacyConfig(String sez, String app) throws Exception {
        ExecutionContext context = CallerUtils.buildExecutionContext(null, app);
        context.setServiceCaller(new ServiceCaller());

        A37Config a37Config = new A37Config();

        a37Config.setId(sez);

        sez = sez.replace("LOA37_", "");// remove the prefix

        // Only the part before the first dot picks the header, so code ABC.X looks up ABC. The
        // first row must exist and carry an Active cell, and only the exact value "1" counts as
        // active.
        TelbetixDataTable header = context.executeFun(Fun.fromString(String.format(SUPPRV_FUN, sez.split("\\.")[0])), TelbetixDataTable.class);
        boolean active = header.getRows().getFirst().getCells().get("Active").getValue().equals("1");
        a37Config.setActive(active);

        TelbetixDataTable clssez = context.executeFun(Fun.fromString(String.format(CLSSEZ_FUN, sez)), TelbetixDataTable.class);
        // An empty class table stops the read here, before any settings or subs are fetched and
        // before anything is written.
        if(clssez.getRows().isEmpty()) {
            throw new IllegalArgumentException("No configuration found for sez: " + sez);
        }
        String pgm = clssez.getRows().getFirst().getCells().get("Pgm").getValue();
        // An empty EvtTTL falls back to EventUtils.DEFAULT_TTL (30000 ms). Any other text must
        // parse as a long, or a NumberFormatException ends the read.
        long ttl = clssez.getRows().getFirst().getCells().get("EvtTTL").getValue().isEmpty() ? EventUtils.DEFAULT_TTL : Long.parseLong(clssez.getRows().getFirst().getCells().get("EvtTTL").getValue());
        a37Config.setPgm("LOA37_SE");
        a37Config.setExit(pgm);
        a37Config.setEnv(app);
        a37Config.setTtl(ttl);

        TelbetixDataTable cnfsez = context.executeFun(Fun.fromString(String.format(CNFSEZ_FUN, sez)), TelbetixDataTable.class);

        Map<String, String> listenterCfg = new HashMap<>();
        // When a Name appears more than once, the Value of the last such row wins.
        for (TelbetixDataRow row : cnfsez.getRows()) {
            String key = row.getCells().get("Name").getValue();
            String value = row.getCells().get("Value").getValue();
            listenterCfg.put(key, value);
        }

        a37Config.setListenerCfg(listenterCfg);

        List<Sub> subList = new ArrayList<>();
        List<String> evtVariables = new ArrayList<>();
        TelbetixDataTable subHeader = context.executeFun(Fun.fromString(String.format(SUB_FUN, sez)), TelbetixDataTable.class);
        for (TelbetixDataRow row : subHeader.getRows()) {
            Sub sub = new Sub();

            // A sub id joins the stripped code and the row's Cod, so code ABC with Cod 01 gives
            // ABC.01. That id also keys the variable and message lookups below.
            String subId = sez +"." + row.getCells().get("Cod").getValue();

            sub.setId(subId);
            ArrayList<HashMap<String, String>> subCfg = new ArrayList<>();

            TelbetixDataTable subvar = context.executeFun(Fun.fromString(String.format(SUBVAR_FUN, subId)), TelbetixDataTable.class);
            // Each variable row is copied whole, cell name to value, as one map per row in table
            // order.
            for (TelbetixDataRow subRow : subvar.getRows()) {
                HashMap<String, String> subProperties = new HashMap<>();
                for (String key : subRow.getCells().keySet()) {
                    subProperties.put(key, subRow.getCells().get(key).getValue());
                }
                subCfg.add(subProperties);
            }
            sub.setSubCfg(subCfg);

            subList.add(sub);

            TelbetixDataTable msgvar = context.executeFun(Fun.fromString(String.format(MSGVAR_FUN, subId)), TelbetixDataTable.class);
            for (TelbetixDataRow msgRow : msgvar.getRows()) {
                String msgVarName = msgRow.getCells().get("Name").getValue();
                evtVariables.add(msgVarName);
            }

            // One list gathers the message variables of every sub.
            a37Config.setEvtVariables(evtVariables);
        }

        // When the sub table has no rows, the list of subs is empty and the event variables are
        // never set.
        a37Config.setSubs(subList);

        // Any existing file for this id is replaced.
        EventUtils.writeListenerConfigurations(a37Config.getId(), EventUtils.LISTENERS_BASE_DIR, a37Config);
    }
}
