package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Flow;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.lang.SdkMessage;
import com.telbetix.kokos.sdk.tools.FormulaDataToolManager;
import com.telbetix.kokos.sdk.util.FluxUtils;
import com.telbetix.kokos.sdk.util.FormulaUtil;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The service the part 025 tests call through a started micro executor: a FUN that outlasts its
 * timeout, an authorization FUN, a batch FUN held until a test releases it, formulas, variables, a session variable, a flux;
 * each writes its values as one row of cells VALUE, VALUE2, ...
 */
public class SDK_TEST_025 extends KokosService {

    /** Released by a test once it has seen executeBatchFun answer. */
    public static final CountDownLatch BATCH_GATE = new CountDownLatch(1);

    /**
     * Nothing is written for ten seconds, and "too late" only after that, so the answer comes
     * after the timeout this FUN is meant to outlast.
     */
    @ServiceMethod("SLOW")
    public void slow(Fun fun, ExecutionContext context) throws Exception {
        Thread.sleep(10_000);
        writeValue("too late");
    }

    /** The authorization FUN: OK for JOHN, a refusal for anybody else. */
    @ServiceMethod("AUTH")
    public void authorize(Fun fun, ExecutionContext context) throws Exception {
        // INPUT is read as KEY(value) pairs. Only the exact, case-sensitive user JOHN gets OK; a
        // missing USER gives the refusal "null may not run ...".
        Map<String, String> input = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        String user = input.get("USER");
        writeMessage(TelbetixMessageBuilder.builder()
                .message("JOHN".equals(user) ? "OK" : user + " may not run " + input.get("SERVICE"))
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    @ServiceMethod("BATCH")
    public void batch(Fun fun, ExecutionContext context) throws Exception {
        // Waits until a test counts BATCH_GATE down or 30 seconds pass. The result of await is not
        // checked, so "done" is written either way. The latch is static and counts only once:
        // after release, later BATCH calls do not wait.
        BATCH_GATE.await(30, TimeUnit.SECONDS);
        writeValue("done " + context.getBatchContext().getBatchJobId());
    }

    /** Formulas: through the Formula tool, FormulaUtil (both run D5_277_02) and FormulaResolver. */
    @ServiceMethod("FORMULA")
    public void formula(Fun fun, ExecutionContext context) throws Exception {
        FormulaDataToolManager tool = new FormulaDataToolManager(context);
        // The three values land in VALUE, VALUE2 and VALUE3: the tool's cell keyed class%attribute
        // (CN%RAGSOC), FormulaUtil's list as its toString, and the ${CLASS} template resolved from
        // the given map.
        TelbetixDataTable solved = tool.solveFormula(new FunObject("OG", "", "CN"), "RAGSOC", List.of("CLI001"));
        writeValue(solved.getRows().get(0).getCells().get("CN%RAGSOC").getValue(),
                new FormulaUtil().resolveFormulae(List.of("CN.CLI002.RAGSOC", "not a formula"), context).toString(),
                tool.resolve(Map.of("CLASS", "CN"), "${CLASS}.CLI003.RAGSOC"));
    }

    /** Variables of the FUN, the user and the cache resolved in INPUT's TEXT, and a translated message. */
    @ServiceMethod("VARS")
    public void variables(Fun fun, ExecutionContext context) throws Exception {
        // The overrides let resolve run without any entity store or cache. For type CN, parameter
        // CLI, code C01 and OAV X, the entity lookup gives "&OA.X" = "CNCLI/C01.X", and a cache
        // name N gives "cached N".
        ITelbetixVariableManager variables = new ITelbetixVariableManager(fun, context) {
            @Override
            public Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oav) {
                return Map.of("&OA." + oav, type + parameter + "/" + code + "." + oav);
            }

            @Override
            public String resolveFromCache(ExecutionContext context, String name) {
                return "cached " + name;
            }
        };
        variables.setupEntity("CN", "CLI", "C01");
        // A TEXT missing from INPUT reaches resolve as null.
        String text = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()).get("TEXT");
        writeValue(variables.resolve(text), context.getLanguage().translate(SdkMessage.TREE_GRID_REQUIRED));
    }

    /** The session variable named by object 1, as the context read it. */
    @ServiceMethod("SESSION")
    public void session(Fun fun, ExecutionContext context) throws Exception {
        writeValue(context.getVariableContext().getVariables().get(fun.getObj1().getK()));
    }

    /** Runs the flux named by object 1 from its first FUN, then writes its run id. */
    @ServiceMethod("FLUX")
    public void flux(Fun fun, ExecutionContext context) throws Exception {
        Flow flux = FluxUtils.loadFluxConfiguration(fun.getObj1().getK(), context);
        // Index 0 starts the flux at its first FUN; the flow id is read from the context only
        // after executeFlux returns.
        FluxUtils.executeFlux(flux, context, 0);
        writeValue(context.getFlowContext().getFlowId());
    }

    /**
     * Column names are VALUE, VALUE2, VALUE3, and so on. The first has no suffix and index i gets
     * i+1, so there is never a VALUE1. With no values, no columns are written and one empty row
     * is.
     */
    public void writeValue(String... values) throws Exception {
        TelbetixDataRow row = new TelbetixDataRow();
        List<TelbetixDataColumn> columns = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            TelbetixDataColumn column = new TelbetixDataColumn();
            column.setName("VALUE" + (i == 0 ? "" : i + 1));
            columns.add(column);
            TelbetixDataCell cell = new TelbetixDataCell();
            cell.setValue(values[i]);
            row.getCells().put(column.getName(), cell);
        }
        writeDataColumns(columns);
        writeDataRow(row);
    }
}
